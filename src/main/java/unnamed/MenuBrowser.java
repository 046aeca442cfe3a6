/*
 * Browses a tree of item lists, where picking an item whose subList is positive opens that list
 * one level deeper and going back restores the saved list and cursor. pollInput reads keys each
 * frame and returns what happened, but entering or leaving a level only takes effect on the next
 * pollInput call, through pendingAction and pendingPops. positions and history grow and shrink
 * together, one pair and one item per level entered. draw must run before navigation for the
 * scroll window to have a size, since lastIndex stays -1 until then.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuBrowser
{
    /**
     * Item lists indexed by list number; a selected item's subList value greater than
     * zero names the list to open next.
     */
    private Vector[] lists;

    public int listIndex;

    public int cursorIndex;

    private Stack history;

    // pairs of (list index, cursor index) saved for each level entered
    private IntStack positions = new IntStack(19);

    public Object currentItem;

    /**
     * Visible rows minus one, or -1 until draw has sized the window, which forces draw to
     * recompute it.
     */
    private int lastIndex;

    /**
     * windowStart and windowEnd are the inclusive item indices currently drawn.
     */
    private int windowStart;

    private int windowEnd;

    public int drawX;

    public int drawY;

    /**
     * Counts polls modulo 3 while the key is held, so a held key moves the cursor on the 1st, 4th,
     * 7th poll and so on.
     */
    private int upRepeat;

    private int downRepeat;

    /**
     * Arrows are skipped on every fourth frame, which makes them blink.
     */
    private int frameCounter;

    public int depth;

    /**
     * 1 asks the next pollInput to enter the selected item, -1 to go back one level, 0 means
     * nothing pending.
     */
    public int pendingAction;

    public boolean hasMoreAbove;

    public boolean hasMoreBelow;

    public boolean highlightAll;

    /**
     * Extra levels to go back, each turned into a back step inside pollInput.
     */
    public int pendingPops;

    public MenuBrowser(Vector[] lists) {
        this.history = new Stack();
        this.lastIndex = -1;
        this.lists = lists;
        // The root pair (0, 0) and the null history entry keep both stacks one level deep at the
        // root, so going back stops there and getItemAt(1) at the root yields null.
        this.positions.push(0);
        this.positions.push(0);
        this.history.push(null);
        this.listIndex = 1;
        this.depth = 1;
        this.pendingAction = 0;
        this.pendingPops = 0;
        this.cursorIndex = 0;
        this.lastIndex = -1;
        this.frameCounter = 0;
    }

    public final void requestBack() {
        this.pendingAction = -1;
    }

    /**
     * Scrolls only as far as needed to bring the cursor inside a window of lastIndex + 1 rows;
     * with lastIndex 4, window 0..4 and cursor 6, the window becomes 2..6.
     */
    private void updateWindow() {
        if (this.cursorIndex < this.windowStart) {
            this.windowStart = this.cursorIndex;
            this.windowEnd = this.windowStart + this.lastIndex;
        }
        if (this.cursorIndex > this.windowEnd) {
            this.windowEnd = this.cursorIndex;
            this.windowStart = this.windowEnd - this.lastIndex;
        }
        this.hasMoreAbove = this.windowStart > 0;
        this.hasMoreBelow = this.windowEnd < this.lists[this.listIndex].size() - 1;
    }

    public final int getListAt(int depthDiff) {
        if (depthDiff == 0) {
            return this.listIndex;
        }
        // Saved pairs are two entries each, list index first, so stepping back depthDiff pairs
        // reaches that level's list.
        return this.positions.get(this.positions.top - depthDiff * 2);
    }

    public final Object getItemAt(int depthDiff) {
        if (depthDiff == 0) {
            return this.currentItem;
        }
        // The last history entry is the item whose sub-list is open now, so depthDiff 1 returns
        // the item that led here.
        return this.history.elementAt(this.history.size() - depthDiff);
    }

    public final int getCursorAt(int depthDiff) {
        if (depthDiff == 0) {
            return this.cursorIndex;
        }
        return this.positions.get(this.positions.top - depthDiff * 2 + 1);
    }

    private void moveCursor(int direction) {
        if (this.lists[this.listIndex] == null) {
            return;
        }
        int count;
        if ((count = this.lists[this.listIndex].size()) != 0) {
            // Wraps around both ends; with 5 items, cursor 0 and direction -1 gives (0 - 1 + 5) %
            // 5 = 4.
            this.cursorIndex = (this.cursorIndex + direction + count) % count;
            this.currentItem = this.lists[this.listIndex].elementAt(this.cursorIndex);
            this.updateWindow();
        }
    }

    public final void draw(Screen screen, Graphics g, int visibleRows, int maxWidth) {
        this.frameCounter++;
        Vector vector = this.lists[this.listIndex];
        // A row count of zero means show every item without scrolling.
        if (visibleRows == 0) {
            visibleRows = vector.size();
        }
        // Only when the row count changes is the window reset to the top and then scrolled to the
        // cursor.
        if (this.lastIndex != visibleRows - 1) {
            this.lastIndex = visibleRows - 1;
            this.windowStart = 0;
            this.windowEnd = visibleRows - 1;
            this.updateWindow();
        }
        // Centres the box horizontally within 240 and vertically within 312.
        this.drawX = (240 - maxWidth) / 2;
        this.drawY = (312 - visibleRows * Layout.rowHeight) / 2;
        if (!screen.isBlocking(g) ) {
            DataUtil.drawBox(g, this.drawX - 4, this.drawY - 4, maxWidth + 8, visibleRows * Layout.rowHeight + 12, DataUtil.frameColor);
            if (this.hasMoreAbove) {
                g.setColor(255, 0, 0);
                if (this.frameCounter % 4 != 0) {
                    DataUtil.drawArrow(g, this.drawX + maxWidth / 2, this.drawY - 10, 4, false);
                }
            }
            if (this.hasMoreBelow) {
                g.setColor(255, 0, 0);
                if (this.frameCounter % 4 != 0) {
                    DataUtil.drawArrow(g, this.drawX + maxWidth / 2, this.drawY + Layout.rowHeight * visibleRows + 10, 4, true);
                }
            }
            if (vector.size() == 0) {
                g.setColor(255, 255, 255);
                DataUtil.drawText(g, "\u6ca1\u6709\u7269\u54c1", this.drawX + (maxWidth - "\u6ca1\u6709\u7269\u54c1".length()
                        * Layout.charWidth) / 2, this.drawY + Layout.rowHeight + 1);
            } else {
                int i = this.windowStart;
                int row = 0;
                while (i < vector.size() && i <= this.windowEnd) {
                    int yOffset = row * Layout.rowHeight;
                    if (this.cursorIndex == i || this.highlightAll) {
                        g.setColor(DataUtil.selectColor);
                        g.fillRect(this.drawX, this.drawY + yOffset, maxWidth, Layout.rowHeight + 1);
                    }
                    g.setColor(255, 255, 255);
                    Object item;
                    // Every item must be a Goods or a BattleUnit, or the cast throws.
                    String title = (item = vector.elementAt(i)) instanceof Goods ? ((Goods) item).title : ((BattleUnit) item).name;
                    String tooltip = item instanceof Goods ? ((Goods) item).summary : null;
                    // drawRow returning true means the screen drew the row itself; otherwise the
                    // item frame and a centred title are drawn here.
                    if (!screen.drawRow(g, i, item, this.drawX + 3, this.drawY + yOffset + 1)) {
                        if (item instanceof Goods) {
                            Goods goods = (Goods) item;
                            DataUtil.drawItemFrame(g, this.drawX, this.drawY + yOffset + 2, goods);
                        }
                        int extraIndent = 0;
                        int titleX = this.drawX + extraIndent + (maxWidth - title.length() * Layout.charWidth) / 2;
                        DataUtil.drawText(g, title, titleX, this.drawY + yOffset + 1);
                    }
                    if (this.cursorIndex == i && tooltip != null && tooltip.length() > 0 && !Screen.isHintHidden()) {
                        DataUtil.drawTooltip(g, tooltip);
                    }
                    i++;
                    row++;
                }
            }
        }
        // highlightAll lasts for one drawn frame only.
        this.highlightAll = false;
    }

    public final void reset() {
        this.positions.clear();
        this.positions.push(0);
        this.positions.push(0);
        this.history.removeAllElements();
        this.history.push(null);
        this.currentItem = null;
        this.listIndex = 1;
        this.depth = 1;
        this.pendingAction = 0;
        this.pendingPops = 0;
        this.cursorIndex = 0;
        this.lastIndex = -1;
        this.frameCounter = 0;
    }

    private void refreshCurrentItem() {
        if (this.lists[this.listIndex] != null && this.lists[this.listIndex].size() > 0) {
            // Clamps the cursor to the last item if it points past the end of the list.
            if (this.cursorIndex >= this.lists[this.listIndex].size()) {
                this.cursorIndex = this.lists[this.listIndex].size() - 1;
            }
            this.currentItem = this.lists[this.listIndex].elementAt(this.cursorIndex);
        } else {
            this.currentItem = null;
        }
    }

    /**
     * Returns 1 when the cursor moved, 2 when a selection was requested, 3 when back was
     * requested, and 0 otherwise or on an exception.
     */
    public final int pollInput() {
        try {
            int result;
            if (this.pendingAction == 1) {
                this.pendingAction = 0;
                Object sel = this.lists[this.listIndex].elementAt(this.cursorIndex);
                // Items with subList zero or below open nothing and leave the state unchanged.
                if ((result = (sel instanceof Goods ? (int) ((Goods) sel).subList : ((BattleUnit) sel).subList)) > 0) {
                    this.positions.push(this.listIndex);
                    this.positions.push(this.cursorIndex);
                    this.history.addElement(sel);
                    ++this.depth;
                    this.listIndex = result;
                    this.cursorIndex = 0;
                    this.refreshCurrentItem();
                    this.windowStart = 0;
                    // lastIndex keeps the row count from the last draw, so the new list opens
                    // scrolled to its top.
                    this.windowEnd = this.lastIndex;
                    this.updateWindow();
                }
            }
            do {
                if (this.pendingAction == -1) {
                    this.pendingAction = 0;
                    // Only pops while pairs beyond the root pair remain.
                    if (this.positions.top > 2) {
                        --this.depth;
                        this.cursorIndex = this.positions.pop();
                        this.listIndex = this.positions.pop();
                        this.history.pop();
                        this.refreshCurrentItem();
                        this.windowStart = 0;
                        this.windowEnd = this.lastIndex;
                        this.updateWindow();
                    }
                }
                if (this.pendingPops > 0) {
                    this.pendingAction = -1;
                    --this.pendingPops;
                }
            } while (this.pendingPops > 0 || this.pendingAction == -1);
            if (DisplayUtil.isKeyPressed(0, true)) {
                this.upRepeat = ++this.upRepeat % 3;
                if (this.upRepeat == 1) {
                    this.moveCursor(-1);
                    return 1;
                }
            } else {
                this.upRepeat = 0;
            }
            if (DisplayUtil.isKeyPressed(2, true)) {
                this.downRepeat = ++this.downRepeat % 3;
                if (this.downRepeat == 1) {
                    this.moveCursor(1);
                    return 1;
                }
            } else {
                this.downRepeat = 0;
            }
            if ((DisplayUtil.isKeyPressed(4, false) || DisplayUtil.isKeyPressed(5, false)) && this.lists[this.listIndex].size() > 0) {
                DisplayUtil.resetKeys();
                this.pendingAction = 1;
                return 2;
            }
            if (!DisplayUtil.isKeyPressed(6, false)) return 0;
            DisplayUtil.resetKeys();
            this.pendingAction = -1;
            return 3;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
}
