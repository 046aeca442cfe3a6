/*
 * Starts the MIDlet and checks its first moments. Tables loaded from the game data are readable,
 * the title waits in state 0, and the loading screen paints its icon. A key press then opens the
 * title menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletLoadsTheDataShowsTheWaitScreenAndAKeyOpensTheMenu() throws Exception {
        Phone.canvas();
        Phone.waitFor("the title", () -> Phone.game() != null && Phone.game().activeScreen == 0);
        // Lets the update that opened the title end before reading its state.
        Phone.frames(1);
        MainMenu title = (MainMenu) Phone.game().screens[0];
        assertEquals("勇者", ResourceCache.getRecipe(1).title);
        assertEquals("药草", ResourceCache.getItemDef(1).title);
        assertEquals("武器", DataUtil.slotNames[0]);
        assertNotNull(ResourceCache.getSprite("system_11"));
        assertTrue(title.visible);
        assertEquals(0, title.state);

        // While loading, the canvas shows 读取中 with the loading icon left of it.
        Image screen = Image.createImage(240, 320);
        // Loading is switched on only for this one paint and then cleared, so the running game is
        // left as it was.
        Phone.canvas().setLoading(true, 0);
        Phone.canvas().paint(screen.getGraphics());
        Phone.canvas().setLoading(false, 0);
        int[] pixel = new int[1];
        // The text's left edge is (240 - textWidth) / 2, so subtracting half the icon's width
        // lands on a point inside the icon drawn to its left.
        int x = (240 - DataUtil.textWidth("读取中")) / 2 - DataUtil.loadingIcon.getWidth() / 2;
        screen.getRGB(pixel, 0, 1, x, (320 - Layout.fontHeight) / 2 + 4 + Layout.fontHeight / 2, 1, 1);
        // A nonzero colour there means something was drawn at that point.
        assertNotEquals(0, pixel[0] & 0xffffff);

        // Any key moves the title from its wait state 0 to the menu, state 1.
        Phone.press(Phone.DOWN);
        assertEquals(1, title.state);
    }
}
