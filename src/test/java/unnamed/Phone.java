package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as a player does: engine.GameMIDlet runs in MicroEmulator (no window, record
 * stores in memory), its timer runs the engine, and keys go to its GameCanvas.
 */
final class Phone {
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
    /**
     * Soft keys have no game action, so these raw codes go to the canvas as they are.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private static GameCanvas canvas;

    /** The game's canvas; the MIDlet starts once per test JVM. */
    static synchronized GameCanvas canvas() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "game.jad", "engine.GameMIDlet"});
            // The MIDlet starts on its own thread, so the canvas appears only later.
            waitFor("the canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    static GameEngine game() throws Exception {
        return GameCanvas.getGame(canvas());
    }

    /** A new engine on the title's wait screen, with nothing saved. */
    static GameEngine restart() throws Exception {
        waitFor("the engine", () -> game() != null);
        GameEngine old = game();
        // listRecordStores gives null, not an empty array, when no store exists.
        for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(name);
        }
        canvas().requestReload();
        // Checking against the old engine keeps the old title screen from passing for the new one.
        waitFor("a new engine on the title", () -> game() != null && game() != old && game().activeScreen == 0);
        frames(1); // the update that opened the title has ended, and with it the loading screen
        return game();
    }

    /** From a new engine: any key opens the title menu, FIRE starts a new story on the map. */
    static GameEngine newGame() throws Exception {
        restart();
        press(FIRE);
        press(FIRE);
        waitFor("the first scene", () -> game().activeScreen == 4 && game().scene.mainRole != null);
        settle();
        return game();
    }

    /** Waits until no script, dialog or effect is pending. */
    static void settle() throws Exception {
        waitFor("the script to finish", () -> {
            // Holding the engine's lock makes the three counts come from one state, never from the
            // middle of an update.
            synchronized (game()) {
                return game().busyCount == 0 && game().waitFrames == 0 && queued() == 0;
            }
        });
    }

    static int queued() throws Exception {
        return ((RingBuffer) field(game(), "scriptQueue")).count;
    }

    /** Runs script commands (';' between commands, ' ' between words) as the engine's queue does. */
    static void run(String script) throws Exception {
        // Holding the lock keeps the queue from changing during an engine update.
        synchronized (game()) {
            game().enqueueCommands(DataUtil.split(script, ';', ' '), false);
        }
    }

    /** Presses a key for one engine update. */
    static void press(int key) throws Exception {
        GameCanvas c = canvas();
        // The key is down for one whole update and up for the next, so each press is seen exactly
        // once.
        c.keyPressed(code(key));
        frames(1);
        c.keyReleased(code(key));
        frames(1);
    }

    /** Holds a key for some engine updates. */
    static void hold(int key, int updates) throws Exception {
        canvas().keyPressed(code(key));
        frames(updates);
        canvas().keyReleased(code(key));
    }

    static MapObject hero() throws Exception {
        return game().scene.getSpriteById(0);
    }

    /** Walks the hero to a tile in a straight line, holding the direction key until it gets there. */
    static void walkTo(int key, int col, int row) throws Exception {
        canvas().keyPressed(code(key));
        waitFor("the hero at " + col + "," + row, () -> hero().tileCol == col && hero().tileRow == row);
        canvas().keyReleased(code(key));
        waitFor("the hero to stop", () -> !hero().moving);
    }

    private static int code(int key) throws Exception {
        // Negative values are already key codes. Game actions go through getKeyCode.
        return key < 0 ? key : canvas().getKeyCode(key);
    }

    /** Waits until the engine has run this many more updates. */
    static void frames(int updates) throws Exception {
        for (int i = 0; i < updates; i++) {
            // frameCount changes at the start of an update. The empty lock block below then waits
            // for that update to end.
            final int start = game().frameCount;
            waitFor("an update", () -> game().frameCount != start);
            synchronized (game()) {
                // the update that changed frameCount holds this lock until it ends
            }
        }
    }

    /** The text of the open message box, or null. */
    static String dialog() throws Exception {
        MessageBox box = game().messageBox;
        synchronized (game()) {
            // The box is read under the lock so the message and its closed state agree.
            return box.isClosed() ? null : (String) field(box, "message");
        }
    }

    /** Waits until a message box shows all of this text. */
    static void showing(String text) throws Exception {
        // The text must be fully typed out, not only set.
        waitFor("the message " + text, () -> text.equals(dialog()) && !((Boolean) field(game().messageBox, "typing")));
    }

    /** Waits for a message box with this text, then closes it with FIRE. */
    static void read(String text) throws Exception {
        showing(text);
        press(FIRE);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String state() {
        try {
            return " (screen " + game().activeScreen + ", busy " + game().busyCount + ", queued " + queued()
                    + ", message " + dialog() + ", title " + ((MainMenu) game().screens[0]).state + ", pause "
                    + canvas().showingPause + ", loading " + field(canvas(), "loading") + ")";
        } catch (Exception e) {
            // This text only adds detail to a timeout message, so any failure gives an empty
            // string.
            return "";
        }
    }

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            return false; // for example, no engine during a reload
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Fifteen seconds before a wait fails.
        long end = System.currentTimeMillis() + 15000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + state());
            }
            // Polls every 10 ms.
            Thread.sleep(10);
        }
    }
}
