/*
 * Drives the script interpreter through Phone.run and checks what the commands leave behind in the
 * engine, party, sprites and global tables. Each test starts a new game with 100 money, and most
 * assert money changes as their trace. Dialog commands are answered with key presses, movement
 * series are watched tile by tile, and nested if blocks and prepended commands are checked by
 * summing money amounts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void dialogsChoicesConditionsItemsAndMoney() throws Exception {
        GameEngine game = Phone.newGame();
        // Choice starts at 0, and two RIGHT presses pick 丙, index 2. With 100 money the first if
        // holds, adding 5 for 105 and giving item 5. The second if is false because choice is not
        // below 2.
        Phone.run("say 3 你好;choose -1 选哪个 甲|乙|丙;if (choice=2)&(money>99);money 5;item 5 1;end;"
                + "if choice<2;money 1000;end;info 完了");
        Phone.read("你好");
        Phone.showing("选哪个");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.read("选哪个");
        Phone.waitFor("the info box", () -> "完了".equals(Phone.dialog()));
        Phone.settle();
        assertEquals(2, game.choice);
        assertEquals(105, game.money);
        assertTrue(ResourceCache.hasItemAtLeast(5, 1));
    }

    @Test
    public void partyCommandsChangeTheMembers() throws Exception {
        GameEngine game = Phone.newGame();
        // After this chain, member 2 ends in reserve while the hero alone stays active. magic and
        // equip fill the hero's slot 1 of commands and of items.
        Phone.run("aplayer 2;baplayer 2;dplayer 2;magic 1 22;equip 12 1;state 5 -1");
        Phone.settle();
        BattleUnit hero = (BattleUnit) game.activeMembers.elementAt(0);
        assertEquals(1, game.activeMembers.size());
        assertEquals(2, ((BattleUnit) game.reserveMembers.elementAt(0)).id);
        assertEquals(22, hero.commands[1]);
        assertEquals(12, hero.itemIds[1]);
        assertEquals(8 + 4, hero.getStat(7, 3));
        assertEquals(5, hero.getStat(3, 0));
        // aplayer brings member 2 from reserve into the active party, which leaves the reserve
        // empty.
        Phone.run("aplayer 2");
        Phone.settle();
        assertEquals(2, game.activeMembers.size());
        assertEquals(0, game.reserveMembers.size());
        // Adding to and then removing from reserve nets out to an empty reserve.
        Phone.run("baplayer 2;bdplayer 2");
        Phone.settle();
        assertEquals(0, game.reserveMembers.size());
    }

    @Test
    public void spriteCommandsAndAMovementSeries() throws Exception {
        GameEngine game = Phone.newGame();
        // Series 1 walks two tiles one way, waits, walks back and sets state 4. Sprite 9 starts at
        // column 5 using it, so it reaches column 7 and then returns to 5 before seriesDone.
        Phone.run("cserial 1 xmove,2/wait,3/xmove,-2/trigger,4/over;cevent 2 money,7;"
                + "csprite 9 路人 5 14 1 0 1 2 4*2*2 5 serial 1 0 2");
        Phone.settle();
        MapObject walker = game.scene.getSpriteById(9);
        Phone.waitFor("the walk out", () -> walker.tileCol == 7);
        Phone.waitFor("the walk back", () -> walker.tileCol == 5 && walker.seriesDone);
        assertTrue(ResourceCache.isStateSet(4));
        // Moves sprite 9 to 6,16, stops its series and hides it. It still has its event.
        Phone.run("msprite 9 6 16 0;control 9 still;setSprite 9 0");
        Phone.settle();
        assertEquals(6, walker.tileCol);
        assertEquals(16, walker.tileRow);
        assertFalse(walker.visible);
        // The hero ends at 7,16, one tile right of the hidden sprite, and pushing left into it
        // runs the event that adds 7, making 107.
        Phone.walkTo(Phone.DOWN, 9, 16);
        Phone.walkTo(Phone.LEFT, 7, 16);
        Phone.hold(Phone.LEFT, 3); // the walker's event runs
        Phone.settle();
        assertEquals(107, game.money);
        Phone.run("dsprite 9");
        Phone.settle();
        assertNull(game.scene.getSpriteById(9));
    }

    @Test
    public void delayHaltSettingsAndTheCamera() throws Exception {
        GameEngine game = Phone.newGame();
        // money 1 runs only after the delay, and halt ends the queue, so money 50 never runs and
        // the total is 101.
        Phone.run("setvar 3;setcolor 0 1 2 3;setbefall 5 6;setAnimation 4*2*4;map 2 3 3 7;delay 10;money 1;halt;money 50");
        Phone.waitFor("the delay", () -> game.waitFrames > 0);
        // While the delay is counting, nothing after it has run yet.
        assertEquals(100, game.money);
        Phone.settle();
        assertEquals(101, game.money);
        assertEquals(3, DataUtil.varIndex);
        assertEquals(3, DataUtil.colors[0][2]);
        assertEquals(6, DataUtil.encounterSteps[1]);
        assertEquals("4*2*4", ((AnimationTable) Phone.field(Phone.hero(), "animations")).layout);
        // map writes 7 into the walk layer at column 3, row 3, indexed col + row * mapWidth.
        assertEquals(7, game.scene.walkLayer[3 + 3 * game.scene.mapWidth]);
        Phone.run("scenter 1");
        Phone.settle();
        assertEquals(game.scene.getSpriteById(1), game.scene.mainRole);
        Phone.run("pcenter 11 12 8");
        Phone.settle();
        // 11 * 16 + 8 is 184, so the camera offset is 120 - 184 = -64.
        assertEquals(120 - (11 * 16 + 8), game.scene.offsetX);
    }

    @Test
    public void aFalseIfSkipsToItsOwnEndAndPrependedCommandsRunFirst() throws Exception {
        GameEngine game = Phone.newGame();
        // A false if skips to its own matching end, past any inner if/end. Only money 4 and money
        // 16 run, giving 120. Matching the inner end instead would also run money 2.
        Phone.run("if 0;if 1;money 1;end;money 2;end;money 4;if 1;if 0;money 8;end;money 16;end");
        Phone.settle();
        assertEquals(120, game.money);
        Phone.run("delay 3;if money=130;item 5 1;end");
        synchronized (game) {
            // The true flag puts money 10 ahead of the waiting if, so the if sees 130 and gives
            // item 5.
            game.enqueueCommands(DataUtil.split("money 10", ';', ' '), true);
        }
        Phone.settle();
        assertTrue(ResourceCache.hasItemAtLeast(5, 1));
    }
}
