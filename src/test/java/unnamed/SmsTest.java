/*
 * Talks to the messenger sprite and checks both outcomes of its paid-message prompt. With
 * varTable[1] still 0, the send fails and the game restarts at the title. With it set to 1, no
 * prompt appears and the same engine keeps running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SmsTest {
    private static void talkToTheMessenger() throws Exception {
        // The hero is placed below the messenger so that holding UP talks to it.
        Phone.run("msprite 0 15 17 0");
        Phone.settle();
        Phone.hold(Phone.UP, 3);
    }

    @Test
    public void theUnpaidMessageFailsAndTheGameGoesBackToTheTitle() throws Exception {
        GameEngine game = Phone.newGame();
        talkToTheMessenger();
        Phone.read("发送一条短信即可获得全部道具，是否继续？");
        Phone.read("发送短信失败,无法继续游戏，游戏将退出。");
        // A new engine on screen 0 shows the failure returned the game to the title.
        Phone.waitFor("the title", () -> Phone.game() != game && Phone.game().activeScreen == 0);
        assertEquals(0, DataUtil.varTable[1]);
        assertFalse(DataUtil.verifyCode("10660000", "RPG1"));
    }

    @Test
    public void aPaidIndexIsNotAskedAgain() throws Exception {
        GameEngine game = Phone.newGame();
        DataUtil.varTable[1] = 1;
        talkToTheMessenger();
        Phone.settle();
        assertNull(Phone.dialog());
        // smsStatus 3 marks the paid path, reached without any message box.
        assertEquals(3, game.smsStatus);
        assertEquals(game, Phone.game());
    }
}
