/*
 * Checks the scene music and its pausing. The first scene plays track 3 and the field plays track
 * 4. Switching sound off in the system menu releases the player, and switching it back on restores
 * the scene's track. stopsound releases the player. Hiding the canvas behind another Displayable
 * opens the pause screen and releases the player. Only FIRE resumes play and updates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest {
    @Test
    public void eachSceneHasItsTrackAndTheMenuMutesIt() throws Exception {
        GameEngine game = Phone.newGame();
        SoundPlayer sound = game.canvas.sound;
        assertEquals(3, sound.soundId);
        assertTrue(sound.hasPlayer());

        MenuTest.system("声音设置");
        // Muting releases the player rather than silencing it, so hasPlayer turns false.
        MenuTest.choose("关闭");
        assertTrue(sound.muted);
        assertFalse(sound.hasPlayer());
        MenuTest.choose("声音设置");
        MenuTest.choose("打开");
        assertFalse(sound.muted);
        assertTrue(sound.hasPlayer());
        assertEquals(3, sound.soundId);
        // Two soft-key presses leave the menu for the map before the scene change.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);

        Phone.run("trigger 6;scene 1 9 3 2");
        Phone.waitFor("the field's track", () -> sound.soundId == 4 && sound.hasPlayer());
        Phone.run("stopsound");
        Phone.settle();
        assertFalse(sound.hasPlayer());
    }

    @Test
    public void hidingTheMidletPausesItUntilFire() throws Exception {
        GameEngine game = Phone.newGame();
        SoundPlayer sound = game.canvas.sound;
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Displayable hides the canvas, which brings up the pause screen.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> game.canvas.showingPause);
        assertFalse(sound.hasPlayer());
        display.setCurrent(game.canvas);
        Phone.waitFor("the canvas", () -> game.canvas.isShown());
        int frame = game.frameCount;
        // A non-FIRE key neither closes the pause nor lets the engine update, as the unchanged
        // frameCount after 300 ms shows.
        game.canvas.keyPressed(game.canvas.getKeyCode(Phone.DOWN));
        Thread.sleep(300);
        assertTrue(game.canvas.showingPause);
        assertEquals(frame, game.frameCount);
        // keyPressed is called directly, and the pause closes within the call, restarting the
        // scene's track.
        game.canvas.keyPressed(game.canvas.getKeyCode(Phone.FIRE));
        assertFalse(game.canvas.showingPause);
        assertEquals(3, sound.soundId);
        assertTrue(sound.hasPlayer());
        // Two updates confirm the engine runs again after the pause.
        Phone.frames(2);
    }
}
