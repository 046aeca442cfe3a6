/*
 * Movement controller that runs a scripted command series for a map object and never blocks its
 * steps. onStart reads commands until one starts a timed action. wait, xmove/xmoveto and
 * ymove/ymoveto set facing and stepsLeft and return, leaving the rest of the series for a later
 * call. Other commands take effect at once and reading continues. over marks the series done, and
 * an unrecognised command is skipped.
 */
package unnamed;

public final class SerialBehavior extends MoveController
{
	public SerialBehavior(GameEngine gameEngine) {
		super(gameEngine);
	}

	public final boolean canStep(MapObject obj, int blockingId) {
		return true;
	}

	public final void onStart(MapObject obj) {
		String command[];
		while (obj.series != null && !obj.seriesDone)
		{
			command = (String[])obj.series.next();
			if (command[0].equals("wait"))
			{
				int steps = Integer.parseInt(command[1]);
				// A wait of n sets stepsLeft to n with facing 4; the (byte) cast keeps only the
				// low 8 bits of the count.
				obj.facing = 4;
				if (obj.enabled)
					obj.setSubState((byte)0);
				obj.stepsLeft = (byte)steps;
				return;
			}
			if (command[0].equals("xmove") || command[0].equals("xmoveto"))
			{
				int columns = Integer.parseInt(command[1]);
				// The "to" forms are absolute: xmoveto 5 from column 8 gives columns -3, so facing
				// 3 and stepsLeft 3.
				if (command[0].equals("xmoveto"))
					columns -= obj.tileCol;
				obj.facing = columns <= 0 ? (byte)3 : (byte)1;
				obj.setSubState((byte)1);
				if (obj.enabled)
					obj.setRotation(obj.facing);
				obj.stepsLeft = (byte)Math.abs(columns);
				return;
			}
			if (command[0].equals("ymove") || command[0].equals("ymoveto"))
			{
				int rows = Integer.parseInt(command[1]);
				if (command[0].equals("ymoveto"))
					rows -= obj.tileRow;
				// A zero distance still picks a facing (0 here, 3 for x) with stepsLeft 0.
				obj.facing = rows <= 0 ? (byte)0 : (byte)2;
				obj.setSubState((byte)1);
				if (obj.enabled)
					obj.setRotation(obj.facing);
				obj.stepsLeft = (byte)Math.abs(rows);
				return;
			}
			if (command[0].equals("trigger"))
			{
				// trigger queues the commands that ResourceCache.toggleStateValues returns for the
				// given id.
				game.enqueueCommands(ResourceCache.toggleStateValues(Integer.parseInt(command[1])), false);
				continue;
			}
			if (command[0].equals("cspeed"))
			{
				obj.speed = Layout.speedTable[Integer.parseInt(command[1])];
				continue;
			}
			if (command[0].equals("aspeed"))
			{
				obj.frameDelay = Layout.frameTable[Integer.parseInt(command[1])];
				continue;
			}
			if (command[0].equals("turn"))
			{
				obj.setRotation((byte)Integer.parseInt(command[1]));
				continue;
			}
			if (command[0].equals("state"))
			{
				obj.setSubState((byte)Integer.parseInt(command[1]));
				continue;
			}
			if (command[0].equals("auto"))
			{
				obj.enabled = (byte)Integer.parseInt(command[1]) == 1;
				continue;
			}
			if (command[0].equals("free"))
				obj.passable = !command[1].equals("0");
			else
			if (command[0].equals("pause"))
				game.busyCount++;
			else
			if (command[0].equals("continue"))
				game.busyCount--;
			else
			if (command[0].equals("action"))
				obj.queueMove(obj.facing);
			else
			if (command[0].equals("over"))
			{
				// over restores facing from the current rotation and sets seriesDone, which ends
				// this loop and any later call.
				obj.facing = obj.rotation;
				obj.seriesDone = true;
			}
		}

	}
}
