/*
 * Walks the hero on the town and field scenes with Phone.walkTo and Phone.hold, checking that the
 * view follows him, that a villager joins the party, that a chest gives its item, that the exit
 * leads to the field, that walls stop him, and that tiles and villagers change on their own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    @Test
    public void theHeroWalksTalksFindsTheChestAndLeavesTheTown() throws Exception {
        GameEngine game = Phone.newGame();
        MapScene town = game.scene;
        int startOffset = town.offsetX;
        Phone.walkTo(Phone.LEFT, 4, 12);
        // Walking left raises offsetX, so the view moved with the hero.
        assertTrue(town.offsetX > startOffset); // the view followed the hero
        Phone.walkTo(Phone.UP, 4, 11);
        Phone.hold(Phone.UP, 3); // the mage stands on 4,10
        Phone.read("我和你一起去");
        Phone.settle();
        assertEquals(2, game.activeMembers.size());
        // The mage blocked the way, so the hero is still on row 11.
        assertEquals(11, Phone.hero().tileRow);

        Phone.walkTo(Phone.DOWN, 4, 20);
        Phone.walkTo(Phone.LEFT, 2, 20); // the chest
        Phone.waitFor("the chest", () -> "得到魔法水".equals(Phone.dialog()));
        Phone.settle();
        assertTrue(ResourceCache.hasItemAtLeast(4, 2));

        Phone.walkTo(Phone.RIGHT, 9, 20);
        Phone.walkTo(Phone.DOWN, 9, 22); // the exit
        // The field is entered with the hero on row 1; hero() is checked for null first, since it
        // can be missing while the scene changes.
        Phone.waitFor("the field", () -> game.scene.sceneId == 1 && Phone.hero() != null && Phone.hero().tileRow == 1);
    }

    @Test
    public void wallsAndMapEdgesStopTheHero() throws Exception {
        Phone.newGame();
        Phone.walkTo(Phone.LEFT, 1, 12);
        Phone.hold(Phone.LEFT, 12); // column 0 is wall
        assertEquals(1, Phone.hero().tileCol);
    }

    @Test
    public void tilesAnimateAndTheVillagersMoveOnTheirOwn() throws Exception {
        GameEngine game = Phone.newGame();
        MapObject villager = game.scene.getSpriteById(4);
        MapObject guard = game.scene.getSpriteById(5);
        // Entry 1 of tileAnimMap holds a tile's current frame, and the test waits for it to move
        // on.
        int frame = game.scene.tileAnimMap[1];
        Phone.waitFor("the water to change", () -> game.scene.tileAnimMap[1] != frame);
        // The guard patrols to column 16 and back to 13.
        Phone.waitFor("the guard's patrol", () -> guard.tileCol == 16);
        Phone.waitFor("the guard's way back", () -> guard.tileCol == 13);
        int col = villager.tileCol;
        int row = villager.tileRow;
        Phone.waitFor("the villager to wander", () -> villager.tileCol != col || villager.tileRow != row);
        // By now the frame has moved off 0.
        assertNotEquals(0, game.scene.tileAnimMap[1]);
    }
}
