/*
 * Checks tile bookkeeping and blocking in a movement controller on a tiny hand-built map. A Walker
 * subclass grants one tile of movement per requested step and records the value passed to canStep,
 * always refusing it. Objects write their id plus 10 into the tile they stand on. canStep receives
 * the blocking tile's value minus 10, so a wall of 7 arrives as -3 and an object's mark arrives as
 * its id. Every test reuses one engine, because controllers need a game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoveControllerTest {
    /** Takes one step in the object's facing for each step asked, and keeps the ids it bumped into. */
    private static final class Walker extends MoveController {
        int steps;
        /**
         * Starts at -99, which none of this map's tile values (0, 7, 11, 12) can produce after
         * subtracting 10, so a real call to canStep always overwrites it.
         */
        int bumped = -99;

        Walker(GameEngine game) {
            super(game);
        }

        public void onStart(MapObject obj) {
            if (steps > 0) {
                steps--;
                // Each onStart that still has steps left grants exactly one tile through
                // stepsLeft, so a walk of n steps becomes n single-tile moves.
                obj.stepsLeft = 1;
            }
        }

        public boolean canStep(MapObject obj, int id) {
            // Always refusing, so only passable or an open tile lets the object move.
            bumped = id;
            return false;
        }
    }

    private static GameEngine game;

    @BeforeClass
    public static void start() throws Exception {
        // newGame leaves the engine on the map with its first scene settled, and every test in the
        // class shares it.
        game = Phone.newGame();
    }

    /** A 3 by 2 map, a wall at column 2 of row 0: "..#" over "...". */
    private static MapObject object(int id, int col, int row, byte[] tiles, Walker walker) {
        MapObject obj = new MapObject(id, "o", col, row, (byte) 1, (byte) 0, (byte) 4, (byte) 0,
                ResourceCache.getAnimation("4*2*2"), "sprite_1", walker, null, (byte) 0, null, (byte) 16);
        // Tiles are indexed col + row * 3, so b at column 1, row 1 marks index 4.
        obj.setMap(3, 2, tiles);
        return obj;
    }

    private static void walk(MapObject obj, Walker walker, int facing, int steps) {
        obj.facing = (byte) facing;
        walker.steps = steps;
        // Runs a fixed forty advances whatever the step count, and the assertions after each walk
        // rely on that being enough for every requested step to finish or be refused.
        for (int i = 0; i < 40; i++) {
            walker.advance(obj);
        }
    }

    @Test
    public void objectsMarkTheirTileAndWallsObjectsAndEdgesBlock() {
        // A 7 at index 2 is the wall.
        byte[] tiles = {0, 0, 7, 0, 0, 0};
        Walker walker = new Walker(game);
        MapObject a = object(1, 0, 0, tiles, walker);
        MapObject b = object(2, 1, 1, tiles, new Walker(game));
        // Marks are id + 10: a at index 0 gets 11, and b at index 4 gets 12.
        assertEquals(11, tiles[0]);
        assertEquals(12, tiles[4]);

        // The first step moves a from column 0 to column 1. The second step faces the wall at
        // column 2 and is refused.
        walk(a, walker, 1, 2);
        assertEquals(1, a.tileCol);
        assertEquals(16, a.pixelX);
        // The vacated tile is restored to 0, and the new tile takes a's mark.
        assertEquals(0, tiles[0]);
        assertEquals(11, tiles[1]);
        assertEquals(7 - 10, walker.bumped); // the wall

        // Facing 2 points a at row 1, where b's mark of 12 reaches canStep as 2.
        walk(a, walker, 2, 1);
        assertEquals(0, a.tileRow);
        assertEquals(2, walker.bumped); // b

        walk(a, walker, 0, 1);
        assertEquals(0, a.tileRow); // the map's edge
        // passable lets a enter the wall even though canStep refuses.
        a.passable = true;
        walk(a, walker, 1, 1);
        assertEquals(2, a.tileCol); // onto the wall
        // restoreTile puts back the 7 that a's mark covered.
        a.restoreTile();
        assertEquals(7, tiles[2]);
    }
}
