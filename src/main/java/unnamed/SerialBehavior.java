package unnamed;

public final class SerialBehavior extends MoveController
{
	public SerialBehavior(GameEngine gameEngine) {
		super(gameEngine);
	}

	public final boolean canStep(MapObject obj, int blockingId) {
		return true;
	}

	/**
	 * Runs script commands until one takes time (wait, xmove, ymove) or "over" ends the script.
	 * Commands that act at once use continue and go straight to the next command.
	 */
	public final void onStart(MapObject obj) {
		String s[];
		while (obj.series != null && !obj.seriesDone)
		{
			s = (String[])obj.series.next();
			if (s[0].equals("wait"))
			{
				int l = Integer.parseInt(s[1]);
				obj.facing = 4;
				if (obj.enabled)
					obj.setSubState((byte)0);
				// The value is cast to a byte, so counts above 127 wrap.
				obj.stepsLeft = (byte)l;
				return;
			}
			if (s[0].equals("xmove") || s[0].equals("xmoveto"))
			{
				int i = Integer.parseInt(s[1]);
				// An absolute column becomes a relative step. At column 5, "xmoveto 2" gives -3:
				// facing 3, three steps.
				if (s[0].equals("xmoveto"))
					i -= obj.tileCol;
				obj.facing = i <= 0 ? (byte)3 : (byte)1;
				obj.setSubState((byte)1);
				if (obj.enabled)
					obj.setRotation(obj.facing);
				obj.stepsLeft = (byte)Math.abs(i);
				return;
			}
			if (s[0].equals("ymove") || s[0].equals("ymoveto"))
			{
				int j = Integer.parseInt(s[1]);
				if (s[0].equals("ymoveto"))
					j -= obj.tileRow;
				// A delta of zero or less faces 0, and a positive delta faces 2.
				obj.facing = j <= 0 ? (byte)0 : (byte)2;
				obj.setSubState((byte)1);
				if (obj.enabled)
					obj.setRotation(obj.facing);
				obj.stepsLeft = (byte)Math.abs(j);
				return;
			}
			if (s[0].equals("trigger"))
			{
				int k = Integer.parseInt(s[1]);
				game.enqueueCommands(ResourceCache.toggleStateValues(k), false);
				continue;
			}
			if (s[0].equals("cspeed"))
			{
				int i1 = Integer.parseInt(s[1]);
				obj.speed = Layout.speedTable[i1];
				continue;
			}
			if (s[0].equals("aspeed"))
			{
				int j1 = Integer.parseInt(s[1]);
				obj.frameDelay = Layout.frameTable[j1];
				continue;
			}
			if (s[0].equals("turn"))
			{
				int k1 = Integer.parseInt(s[1]);
				obj.setRotation((byte)k1);
				continue;
			}
			if (s[0].equals("state"))
			{
				int l1 = Integer.parseInt(s[1]);
				obj.setSubState((byte)l1);
				continue;
			}
			if (s[0].equals("auto"))
			{
				obj.enabled = (byte)Integer.parseInt(s[1]) == 1;
				continue;
			}
			if (s[0].equals("free"))
				obj.passable = !s[1].equals("0");
			else
			if (s[0].equals("pause"))
				game.busyCount++;
			else
			if (s[0].equals("continue"))
				game.busyCount--;
			else
			if (s[0].equals("action"))
				obj.queueMove(obj.facing);
			else
			if (s[0].equals("over"))
			{
				obj.facing = obj.rotation;
				// This flag ends the loop, and later calls return at once.
				obj.seriesDone = true;
			}
		}

	}
}
