/*
 * Reaches the demon king by walking down on the field after a setup script, then presses FIRE
 * through the battle until the end screen (index 5) shows, and returns that screen's outcome. The
 * two tests differ only in the setup: a strong party of two wins, a hero set to 1 falls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndTest {
    /** Fights the demon king in the field, attacking until the battle is over; returns the end screen's outcome. */
    private static int fightTheKing(String state) throws Exception {
        GameEngine game = Phone.newGame();
        Phone.run("trigger 6;" + state + ";scene 1 10 26 2");
        Phone.waitFor("the field", () -> game.scene.sceneId == 1);
        Phone.settle();
        Phone.hold(Phone.DOWN, 3);
        Phone.read("你竟敢来这里");
        Phone.waitFor("the battle", () -> game.activeScreen == 3);
        // FIRE keeps going while the battle is up, and also while this same game is on the title
        // screen, so the end screen is reached after either outcome.
        while (game.activeScreen == 3 || game.activeScreen == 0 && Phone.game() == game) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the end screen", () -> game.activeScreen == 5);
        int outcome = (Integer) Phone.field(game.screens[5], "outcome");
        // The end screen leads to a new GameEngine on the title; waiting for it keeps the next
        // test from starting in the middle of that change.
        Phone.waitFor("the title", () -> Phone.game() != game && Phone.game().activeScreen == 0);
        return outcome;
    }

    @Test
    public void beatingTheDemonKingEndsTheGame() throws Exception {
        assertEquals(EndScreen.OUTCOME_VICTORY, fightTheKing("state 999 -1;aplayer 2"));
    }

    @Test
    public void fallingToHimIsGameOver() throws Exception {
        assertEquals(EndScreen.OUTCOME_KILLED, fightTheKing("state 1 -1"));
    }
}
