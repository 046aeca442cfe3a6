package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state. GameCanvas feeds every press and release; the walking, the menus and the message
 * box poll it. Game keys: 0 up, 1 right, 2 down, 3 left, 4 FIRE, 5 left soft key, 6 right soft
 * key.
 */
public final class DisplayUtil {
    /**
     * There is one flag for each game key, 0 to 6 in the order listed above.
     */
    private static final boolean[] held = new boolean[7];

    /** key is what GameCanvas hands on: a MIDP game action, or the raw key code (-6, -7 soft keys). */
    public static void setKeyState(boolean pressed, int key) {
        int gameKey = toGameKey(key);
        // Keys outside the seven are dropped.
        if (gameKey >= 0) {
            held[gameKey] = pressed;
        }
    }

    /**
     * True while the key is held. A held key answers every poll: callers that repeat (repeat true)
     * count polls themselves, and callers that act once per press clear the state with resetKeys
     * after acting, so the key acts again only when it is pressed again.
     */
    public static boolean isKeyPressed(int gameKey, boolean repeat) {
        return held[gameKey];
    }

    /** Forgets every key until it is pressed again. */
    public static void resetKeys() {
        for (int i = 0; i < held.length; i++) {
            held[i] = false;
        }
    }

    private static int toGameKey(int key) {
        switch (key) {
            // These are MIDP game actions, so these keys must arrive as getGameAction results, not
            // raw key codes.
            case Canvas.UP:
                return 0;
            case Canvas.RIGHT:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.FIRE:
                return 4;
            // MIDP game actions are positive, so the negative soft key codes never match one.
            case -6:
                return 5;
            case -7:
                return 6;
            default:
                return -1;
        }
    }
}
