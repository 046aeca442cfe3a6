/*
 * Alternates a map object between resting and walking: facing 4 marks a rest, whose random step
 * count is doubled and which sets sub-state 0, while any other facing walks that way with
 * sub-state 1. A walk's step count is cut so it never ends more than range tiles from homeCol or
 * homeRow along its axis.
 */
package unnamed;

public final class WanderBehavior extends MoveController {
    public WanderBehavior(GameEngine engine) {
        super(engine);
    }

    public final void onStart(MapObject mapObject) {
        // A resting object picks a new facing from DataUtil.randomInt(4), and a walking one rests
        // next.
        mapObject.facing = (byte)(mapObject.facing == 4 ? DataUtil.randomInt(4) : 4);
        mapObject.moving = true;
        mapObject.stepsLeft = (byte)(DataUtil.randomInt(4) + 1);
        int remaining;
        if (mapObject.facing == 4) {
            mapObject.stepsLeft *= 2;
            mapObject.setSubState((byte)0);
            return;
        }
        mapObject.setRotation(mapObject.facing);
        // Facing 1 adds to the column and 3 subtracts; facing 0 subtracts from the row and any
        // other facing adds.
        if (mapObject.facing == 1 || mapObject.facing == 3) {
            remaining = mapObject.facing == 1 ? 1 : -1;
            remaining = mapObject.range - Math.abs(mapObject.tileCol + remaining * mapObject.stepsLeft - mapObject.homeCol);
        } else {
            remaining = mapObject.facing == 0 ? -1 : 1;
            remaining = mapObject.range - Math.abs(mapObject.tileRow + remaining * mapObject.stepsLeft - mapObject.homeRow);
        }
        // Shortens the walk so it ends no farther than range tiles from homeCol/homeRow. With range
        // 3, origin 10, column 12 and 4 steps toward 1: 3 - |16 - 10| = -3, so 1 step remains.
        if (remaining < 0) mapObject.stepsLeft += remaining;
        mapObject.setSubState((byte)1);
    }
}
