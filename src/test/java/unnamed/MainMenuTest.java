/*
 * Drives the title screen: the state a new game starts in, continuing with no save, the help and
 * about texts and the sound setting carried into the next start. choose opens the title menu and
 * picks an entry; ExitTest uses it too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    /** Opens the title menu and chooses entry n. */
    static void choose(int n) throws Exception {
        // The first FIRE opens the menu from the title; the last one picks the entry the DOWN
        // presses reached.
        Phone.press(Phone.FIRE);
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aNewStoryPutsTheHeroOnTheFirstScene() throws Exception {
        GameEngine game = Phone.newGame();
        assertEquals(1, game.activeMembers.size());
        assertEquals("勇者", ((BattleUnit) game.activeMembers.elementAt(0)).name);
        assertEquals(0, game.scene.sceneId);
        // Tile column 9 at 16 pixels a tile puts the hero at x = 144.
        assertEquals(9 * 16, game.scene.mainRole.pixelX);
        assertEquals(100, game.money);
        assertTrue(ResourceCache.hasItemAtLeast(1, 3));
        assertFalse(game.screens[0].visible);
    }

    @Test
    public void continueWithNoSaveSaysSo() throws Exception {
        // restart gives a fresh title with no saved game, so continuing shows the text checked
        // next and stays on screen 0.
        Phone.restart();
        choose(1);
        Phone.read("无效存档");
        assertEquals(0, Phone.game().activeScreen);
    }

    @Test
    public void helpAndAboutShowATextScreenThatLeadsBackToTheGame() throws Exception {
        Phone.restart();
        choose(2);
        // Help appears as an LCDUI Alert; the test puts the canvas back itself with setCurrent.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Phone.waitFor("the help screen", () -> display.getCurrent() instanceof Alert);
        assertTrue(((Alert) display.getCurrent()).getString().startsWith("方向键"));
        display.setCurrent(Phone.canvas());
        Phone.waitFor("the game", () -> display.getCurrent() == Phone.canvas());
        // Back on the canvas a pause screen comes first; after it the menu is still open, so DOWN
        // then FIRE picks about.
        Phone.press(Phone.FIRE); // leaves the pause screen
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the about screen", () -> display.getCurrent() instanceof Alert);
        assertEquals("Unnamed RPG 1.0.0", ((Alert) display.getCurrent()).getString());
        display.setCurrent(Phone.canvas());
    }

    @Test
    public void theSoundSettingIsRememberedAcrossStarts() throws Exception {
        Phone.restart();
        choose(4);
        Phone.press(Phone.FIRE); // 关闭
        assertTrue(Phone.canvas().sound.muted);
        GameEngine old = Phone.game();
        // requestReload builds a new GameEngine; the mute is expected to carry over to it.
        Phone.canvas().requestReload();
        Phone.waitFor("the next start", () -> Phone.game() != old && Phone.game().activeScreen == 0);
        Phone.frames(1);
        assertTrue(Phone.canvas().sound.muted);
        choose(4);
        Phone.press(Phone.FIRE); // 打开
        assertFalse(Phone.canvas().sound.muted);
        // Turning sound back on at the title starts track 0.
        assertEquals(0, Phone.canvas().sound.soundId);
    }
}
