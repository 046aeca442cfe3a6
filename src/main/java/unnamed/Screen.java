package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens GameEngine switches between: the title, the in-game menu, the shop, the
 * battle, the map and the end screen. GameEngine updates and paints each visible screen every
 * frame.
 */
public abstract class Screen {
    public GameEngine game;
    public boolean visible;
    /** GameEngine shows the loading indicator while it opens a screen with this flag set. */
    public boolean showLoading;
    /** The mode the screen was last opened with ("stage index mode"). */
    public int mode;

    public Screen(GameEngine game) {
        this.game = game;
    }

    /** Shows or hides the screen and runs its activation. */
    public final void setState(boolean active, int mode) {
        // visible is set before setActive runs, so the activation already sees the new state.
        this.visible = active;
        this.setActive(active);
    }

    /** Loads what the screen needs when it opens, and releases it when it closes. */
    public abstract void setActive(boolean active);

    public abstract void update();

    public abstract void paint(Graphics g);

    /** A key press on the canvas, as a game action (or raw key code) and as the raw key code. */
    public void handleKey(int gameKey, int keyCode) {
    }

    /** True when the screen draws the menu itself, so MenuBrowser draws no list box. */
    public boolean isBlocking(Graphics g) {
        // By default MenuBrowser draws its own list box behind the menu.
        return false;
    }

    /** True when the screen drew this menu row itself, so MenuBrowser skips its own drawing. */
    public boolean drawRow(Graphics g, int index, Object item, int x, int y) {
        // By default every row is left for MenuBrowser to draw.
        return false;
    }

    /** Item descriptions are always shown under the menus. */
    public static boolean isHintHidden() {
        return false;
    }
}
