/*
 * Drives the title flow: state 0 shows a wait picture with a blinking sprite until a key moves to
 * state 1, where a MenuBrowser shows the main list and a two-entry sound list. setActive loads the
 * images and starts sound, and loading stays true until that finishes, so handleKey ignores input
 * meanwhile. In state 1 each update reads one confirmed choice through handleSelection, and
 * isBlocking draws the cursor beside the current row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Screen {

    public Image waitBackground, waitSprite, cursor, menuImage, menuBackground;
    /**
     * Shown as list 1 of the menu browser.
     */
    private Vector mainItems = new Vector();
    /**
     * Shown as list 3; filled each time the sound entry is chosen, with a toggle entry and a
     * cancel entry.
     */
    private Vector subItems = new Vector();
    private MenuBrowser menu;
    /**
     * 0 is the wait screen and 1 the menu; only handleKey moves it from 0 to 1.
     */
    public int frameCounter, waitCounter, state;
    public boolean loading = true;

    public MainMenu(GameEngine gameEngine) {
        super(gameEngine);
        //
        state = 0;
        frameCounter = 0;
        waitCounter = 0;
        // 创建menu
        menu = new MenuBrowser(new Vector[]{null, mainItems, null, subItems, null});
        //
        mainItems.removeAllElements();
        // In the entries set below, only the sound entry gets a nonzero value, 3, the same index
        // at which subItems sits in the browser's list array.
        subItems.removeAllElements();
        //
        DataUtil.setEntries(mainItems, new String[]{"新的故事", "继续游戏", "帮助", "关于", "声音设置", "QQ游戏中心", "退出游戏"}, null,
                new int[]{0, 0, 0, 0, 3, 0, 0});
    }

    /**
     * Draws the cursor for lists 1 and 3; on list 3 it sits at row 4, beside the sound entry of
     * the main list. Example: cursorIndex 2 on list 1 draws at 2*rowHeight + menuY. Returns false
     * only while list 3 is shown.
     */
    public final boolean isBlocking(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int row = menu.cursorIndex;
        switch (menu.listIndex) {
            case 1: //1 main 
            case 3:
                if (menu.listIndex == 3) {
                    row = 4;
                }

                // Shifts the cursor 2 pixels right on every fourth frame, so it twitches.
                int x = DataUtil.menuX + (frameCounter % 4 == 0 ? 2 : 0);
                g.drawImage(this.cursor, x, row
                        * DataUtil.rowHeight + DataUtil.menuY, Graphics.TOP | Graphics.LEFT);
                //
                if (menu.listIndex != 3) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Ignores keys while loading. Any key on the wait screen moves to the menu.
     */
    public final void handleKey(int gameKey, int keyCode) {
        if (loading) {
            return;
        }
        if (state == 0) {
            DisplayUtil.resetKeys();
            state = 1;
        }
    }

    private void handleSelection() {
        // Acts only when no message box is open and pollInput returns 2.
        if (game.messageBox.isClosed() && menu.pollInput() == 2) {
            switch (menu.listIndex) {
                case 1:
                    switch (menu.cursorIndex) {
                        case 0: // 新游戏
                            game.enqueueCommands(new String[]{"trigger", "0"}, false);
                            break;
                        case 1: // 读取游戏
                            // A failed load shows a dialog with a fixed message.
                            if (!game.loadGame(1)) {
                                game.showDialog(-1,"\u65E0\u6548\u5B58\u6863",null,true);
                            }
                            break;
                        case 2: // 帮助
                            //
                            DataUtil.showHelp(game.canvas,true);
                            break;
                        case 3: // 关于
                            //
                            DataUtil.showHelp(game.canvas,false);
                            break;
                        case 4: // 声音设置
                            // The first entry offers the opposite of the current mute state; the
                            // second cancels.
                            this.subItems.removeAllElements();
                            if (game.canvas.sound.muted) {
                                DataUtil.setEntries(this.subItems, new String[]{"打开", "取消"}, null, null);
                            } else {
                                DataUtil.setEntries(this.subItems, new String[]{"关闭", "取消"}, null, null);
                            }
                            break;
                        case 5: //QQ游戏
                            // Any exception from reading the property or from platformRequest is
                            // ignored and the menu stays as it is.
                            try {
                                String url = game.canvas.midlet.getAppProperty("QQURL");
                                game.canvas.midlet.platformRequest(url);
                            } catch (Exception e) {
                            }
                            break;
                        case 6: //退出
                            game.exitGame();
                            break;
                    }
                    break;
            }
            // Sub list: entry 1 cancels; entry 0 flips mute, stores the setting as 1 for on or 0
            // for off, and goes back to the main list.
            if (menu.listIndex == 3) {
                if (menu.cursorIndex == 1) {
                    menu.requestBack();
                    return;
                }
                // 声音
                if (game.canvas.sound.muted) {
                    game.canvas.sound.setMuted(false);
                    game.canvas.sound.play(0, -1);
                    
                    DataUtil.syncSoundSetting(true, game, 1);
                    menu.requestBack();
                } else {
                    game.canvas.sound.stopSound(true);
                    game.canvas.sound.setMuted(true);

                    DataUtil.syncSoundSetting(true, game,0);
                    menu.requestBack();
                }
            }
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        frameCounter++;
        int x = 0, y = 0;
        switch (state) {
            case 0:
                this.frameCounter++;
                g.drawImage(this.waitBackground, x, y, Graphics.TOP | Graphics.LEFT);
                //
                if (this.waitCounter <= 10) {
                    // Blink cycle: for waitCounter 0 to 10 the sprite shows, centred and 10 pixels
                    // above the bottom; for 11 to 19 it is hidden; at 20 the count restarts. That
                    // gives 11 shown paints and then 9 hidden ones.
                    x = (240 - this.waitSprite.getWidth()) / 2;
                    y = 320 - this.waitSprite.getHeight();
                    //
                    g.drawImage(this.waitSprite, x, y - 10, Graphics.TOP | Graphics.LEFT);
                    //
                    this.waitCounter++;
                } else if (this.waitCounter > 10) {
                    this.waitCounter++;
                    if (this.waitCounter >= 20) {
                        this.waitCounter = 0;
                    }
                }
                return;
            case 1:
                //paint background
                DataUtil.drawRegion(g, this.menuBackground, 0, 0, 0, 0,
                        240, 320);
                //*
                g.setClip(0, 0, 240, 320);
                // paint image
                g.drawImage(this.menuImage, DataUtil.logoX, DataUtil.logoY, Graphics.TOP | Graphics.LEFT);
                //
                if (this.menu.listIndex == 3) {
                    // 声音设置
                    menu.draw(this, g, 2,5*Layout.charWidth);
                } else {
                    // Other lists draw with zero offsets; the sound list above uses 2 and five
                    // character widths.
                    menu.draw(this, g, 0, 0);
                }
                break;
          }
     }

    /**
     * true loads menu images (wait images only before the menu is shown); loading stays true
     * meanwhile so input is ignored. false releases the images.
     */
    public final void setActive(boolean active) {
        try {
            if (active) {
                this.loading = true;
                // alloc
                if (this.state==0)
                {
                    // Wait images load only while the menu has not been reached yet, so
                    // reactivating from the menu skips them.
                    this.waitBackground = DataUtil.loadImage("/wait.png");
                    this.waitSprite = DataUtil.loadImage("/wait_s.png");
                }
                //
                this.cursor = ResourceCache.getSprite("system_9").image;
                this.menuBackground = DataUtil.loadImage("/logoback.png");
                this.menuImage = DataUtil.loadImage("/menu.png");
                game.setLoading(true, 80);
                //
                game.canvas.sound.play(0, -1);
                //
                this.loading = false;
            } else {
                //
                menuBackground = null;
                // Dropping the references lets the images be collected while the menu is inactive.
                menuImage = null;
                waitSprite = null;
                waitBackground = null;
                cursor = null;
                //
                game.canvas.sound.stopSound(true);
            }
        } catch (final Exception e) {
            // If loading fails here, loading stays true and handleKey ignores every key.
            System.out.println("setEnable:" + e);
            e.printStackTrace();
        }
    }

    public final void update() {
                //
        switch (state) {
            // Only the menu state reads choices; the wait screen is left through a key press in
            // handleKey.
            case 1:
                handleSelection();
            break;
        }
    }
}
