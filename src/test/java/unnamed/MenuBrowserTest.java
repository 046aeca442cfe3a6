/*
 * Builds MenuBrowser straight from an array of lists (index 0 null, lists from 1) filled by
 * DataUtil.setEntries, and feeds it keys by setting DisplayUtil's key state around pollInput. The
 * tests expect pollInput to return 1 for a move, 2 for a choice, 3 for back and 0 when nothing
 * happened, and a change of list to show only after the next poll.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuBrowserTest {
    private static Vector entries(int[] subLists) {
        Vector v = new Vector();
        DataUtil.setEntries(v, new String[]{"a", "b", "c"}, null, subLists);
        return v;
    }

    private static int poll(MenuBrowser menu, int key) {
        // The key is down for exactly one poll, then released.
        DisplayUtil.setKeyState(true, key);
        int result = menu.pollInput();
        DisplayUtil.setKeyState(false, key);
        return result;
    }

    @Test
    public void theCursorWrapsAndAHeldKeyRepeatsEveryThirdPoll() {
        MenuBrowser menu = new MenuBrowser(new Vector[]{null, entries(null)});
        // UP from the first of three entries wraps to the last, index 2.
        assertEquals(1, poll(menu, Canvas.UP));
        assertEquals(2, menu.cursorIndex);
        DisplayUtil.setKeyState(true, Canvas.DOWN);
        int[] moves = new int[6];
        for (int i = 0; i < moves.length; i++) {
            moves[i] = menu.pollInput();
        }
        DisplayUtil.setKeyState(false, Canvas.DOWN);
        // A held key moves on the first poll and then every third one; from 2, two moves give 0
        // and then 1.
        assertEquals("[1, 0, 0, 1, 0, 0]", java.util.Arrays.toString(moves));
        assertEquals(1, menu.cursorIndex);
    }

    @Test
    public void aChosenEntryOpensItsListAndBackReturns() {
        Vector empty = new Vector();
        // The sub-list numbers link b to list 2 and c to list 3, while a opens none; list 3 is
        // empty.
        MenuBrowser menu = new MenuBrowser(new Vector[]{null, entries(new int[]{0, 2, 3}), entries(null), empty});
        poll(menu, Canvas.DOWN);
        assertEquals(2, poll(menu, Canvas.FIRE));
        // The list opened by the choice shows only after this further poll.
        menu.pollInput();
        assertEquals(2, menu.listIndex);
        assertEquals(2, menu.depth);
        // getCursorAt(1) still holds cursor 1 from the top level.
        assertEquals(1, menu.getCursorAt(1));
        assertEquals("b", ((Goods) menu.getItemAt(1)).title);
        // Key code -7 acts as back.
        assertEquals(3, poll(menu, -7));
        menu.pollInput();
        assertEquals(1, menu.listIndex);
        assertEquals(1, menu.cursorIndex);

        poll(menu, Canvas.DOWN);
        poll(menu, Canvas.FIRE);
        menu.pollInput();
        assertEquals(3, menu.listIndex);
        assertEquals(0, poll(menu, Canvas.FIRE)); // nothing to choose in an empty list
        menu.pendingPops = 1; // as a screen asks after acting on a choice
        // The first poll acts on pendingPops, the second shows the list it returns to.
        menu.pollInput();
        menu.pollInput();
        assertEquals(1, menu.listIndex);
        assertEquals(3, poll(menu, -7)); // back at the top level stays there
        menu.pollInput();
        assertEquals(1, menu.depth);
    }
}
