/*
 * Watches the screen transitions through the private type field of the game's effects: 4 for the
 * inn's night, 0 and 1 for the squares closing and opening a scene, 2 and 3 for the bands into and
 * out of a battle, and -1 once none is running. The inn test also checks which track plays during
 * and after the night.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EffectTest {
    private static int type() throws Exception {
        return (Integer) Phone.field(Phone.game().effects, "type");
    }

    @Test
    public void theInnShowsTheNightWithItsOwnTrack() throws Exception {
        GameEngine game = Phone.newGame();
        // The hero walks up to the innkeeper; the stay costs 10, so the 100 a new game starts with
        // drops to 90.
        Phone.run("state 10 -1;msprite 0 4 5 0");
        Phone.settle();
        Phone.hold(Phone.UP, 3);
        Phone.read("欢迎来到村子");
        Phone.showing("住一晚要10金");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the night", () -> type() == 4);
        // Track 2 plays during the night and track 3 once it is over.
        assertEquals(2, game.canvas.sound.soundId);
        Phone.showing("早上好");
        assertEquals(3, game.canvas.sound.soundId);
        assertEquals(90, game.money);
        // The night restores row 3 to 60.
        assertEquals(60, ((BattleUnit) game.activeMembers.elementAt(0)).getStat(3, 0));
        Phone.press(Phone.FIRE);
        Phone.settle();
        // stopsound leaves no track, so the night has none to bring back and the id stays -1.
        Phone.run("stopsound;effect 4"); // a night with no track: none comes back after it
        Phone.waitFor("the second night", () -> type() == 4);
        Phone.settle();
        assertEquals(-1, game.canvas.sound.soundId);
    }

    @Test
    public void squaresBandsAndLetterboxBars() throws Exception {
        GameEngine game = Phone.newGame();
        Phone.run("scene 0 9 12 2");
        Phone.waitFor("the closing square", () -> type() == 0);
        Phone.waitFor("the opening square", () -> type() == 1);
        Phone.settle();
        Phone.run("fight 1 1 2 1 10");
        Phone.waitFor("the battle's bands", () -> type() == 2);
        Phone.waitFor("the battle", () -> game.activeScreen == 3);
        // FIRE is pressed until the battle ends; each press drives the default attack.
        while (game.activeScreen == 3) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(3, type()); // the bands that open the map again
        Phone.settle();
        Phone.run("setwide 1");
        Phone.waitFor("the bars", () -> game.scene.letterbox);
        Phone.settle();
        Phone.run("setwide 0");
        Phone.waitFor("the bars to go", () -> !game.scene.letterbox && type() == -1);
        assertFalse(game.effects.active);
        // Once every effect has finished, nothing keeps the game busy.
        assertTrue(game.busyCount == 0);
    }
}
