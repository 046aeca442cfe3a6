package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/** The title menu's last two entries; the MIDlet ends here, so they run in a JVM of their own. */
public class ExitTest {
    @Test
    public void qqOpensTheJadUrlAndExitEndsTheMidlet() throws Exception {
        Phone.restart();
        final String[] url = new String[1];
        // The URL request shows up only in the emulator's log, so the test listens for it there.
        Logger.addAppender(event -> {
            if (event.getMessage() != null && event.getMessage().indexOf("http://localhost/") >= 0) {
                url[0] = event.getMessage();
            }
        });
        MainMenuTest.choose(5);
        Phone.waitFor("the URL request", () -> url[0] != null);
        // Down to the exit entry, the one after QQ.
        Phone.press(Phone.DOWN);
        Phone.canvas().keyPressed(Phone.canvas().getKeyCode(Phone.FIRE)); // the timer stops with the MIDlet
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof engine.GameMIDlet));
    }
}
