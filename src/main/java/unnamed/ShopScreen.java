package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 商店界面
 *
 */
public final class ShopScreen extends Screen {
    /*内含两个界面:购买和出售界面。
    菜单列[1]是物品列表,菜单列[2]是确认按钮,出售时另显示出售单价*/
    public static boolean buyMode = true;
    /**
     * Only items whose category appears in this list are gathered into goods when selling; the
     * list is passed to ResourceCache.selectItems together with the count 2.
     */
    private static final short[] typeFilter = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };

    public Vector goods = new Vector();

    private Vector actions = null;

    private MenuBrowser menu = null;
    private Sprite coinIcon;

    public ShopScreen(GameEngine game) {
        super(game);
        menu = null;
    }

    /**
     * Returning true tells the menu this row was drawn here; rows of column 2 always return false,
     * even after drawing the sale price label.
     */
    public final boolean drawRow(Graphics g, int index, Object item, int px, int py) {
        g.setClip(0, 0, 240, 320);
        // Vertical offset that centres an 8 pixel high number or icon in a row; abs keeps it
        // non-negative when rowHeight is below 8.
        int offsetY = Math.abs(Layout.rowHeight - 8) / 2;
        if (menu.listIndex == 1) {
            Goods goods = (Goods) item;
            // 绘制物品格子,返回格子的位置与尺寸
            int[] cell = DataUtil.drawItemFrame(g, px, py, goods);

            int price;
            DataUtil.drawText(g, goods.title, cell[0] + cell[2] + (Layout.contentWidth - DataUtil.textWidth(goods.title)) / 2 - 6, py); // 物品名称
            if (buyMode) {// 购买时显示物品的价格
                price = goods.price;
                coinIcon.draw(g, px + 140 - 2 - coinIcon.getWidth(),
                        py + offsetY);
            } else {// 出售时显示count与equipped之差
                // In sell mode the number shown is count minus equipped; removeEmptyGoods drops
                // entries where the two are equal, so this is zero only for entries whose count
                // is below equipped, which the clamp below hides.
                price = goods.count - goods.equipped;
            }

            // Clamped so a negative difference never draws as a negative number.
            if (price < 0) price = 0;
            DataUtil.drawNumber(g, "system_11", px + 140 - coinIcon.getWidth() - 4, py + offsetY,
                    price, !buyMode);
            return true;
        } else if (menu.listIndex == 2) {
            if (!buyMode) {
                /*如果是出售物品,菜单列[2]显示出售单价(物品价格的一半)*/
                Goods currentGoods = (Goods) menu.getItemAt(1);
                // Integer halving rounds down, so a price of 15 sells for 7 and a price of 1 sells
                // for 0; this must stay equal to the amount credited in update.
                int price = currentGoods.price / 2;
                String priceLabel = "价值" + price;
                DataUtil.drawLabel(g, priceLabel);

                Sprite icon = ResourceCache.getSprite("system_12");
                // 绘制图标
                icon.draw(g, DataUtil.textWidth(priceLabel) + 5,
                        Layout.contentTop + 4 + 3 + Math.abs((Layout.rowHeight - 12) / 2));
            }
        }
        return false;
    }

	/*重新筛选物品,并移除count等于equipped的物品*/
    private void removeEmptyGoods() {
        // Rebuilds goods from the inventory on every call, so removals below never persist past
        // the next call.
        ResourceCache.selectItems(typeFilter, goods, 2);
        for (int i = 0; i < goods.size(); i++) {
            Goods held;
            if ((held = (Goods) goods.elementAt(i)).count == held.equipped) {
                // The index is stepped back after removal so the element shifted into slot i is
                // not skipped.
                goods.removeElementAt(i--);
            }
        }
    }

    public final void paint(Graphics g) {
        game.scene.paint(g);
        // Column 2, the confirm buttons, is drawn with a different first argument than the other
        // columns.
        if (menu.listIndex != 2) menu.draw(this, g, 5, 140);
        else menu.draw(this, g, 2, 140);
        // Money panel in the top right; the number and coin icon below are placed inside this box.
        DataUtil.drawBox(g, 156, 5, 70 - 4, 20 - 4, DataUtil.boxStyle);
        g.setColor(0xffffff);
        DataUtil.drawNumber(g, "system_11", 200, 7, game.money,
                false);
        coinIcon.draw(g, 206, 8);
    }

    public final void setActive(boolean active) {
        if (active) {
            actions = new Vector();

            /*菜单显示配置:
            列0:空
            列1:物品列表,右侧显示价格
            列2:确认按钮(确定,取消)*/
            menu = new MenuBrowser(new Vector[] { null, goods, actions });
            String[] buttons = new String[2];
            buttons[0] = "确定";
            buttons[1] = "取消";
            DataUtil.setEntries(actions, buttons, null, null);
            // coinIcon must be set before the first paint; drawRow and paint use it without a
            // null check.
            coinIcon = ResourceCache.getSprite("system_12");
            menu.reset();
            // In buy mode goods is used as filled by the caller; only sell mode rebuilds it from
            // the inventory.
            if (!buyMode) removeEmptyGoods();
        } else {
            // Dropping menu means paint and update must not run while inactive, as both dereference
            // it.
            actions = null;
            menu = null;
            coinIcon = null;
        }
    }

    public final void update() {
        int event;
        switch (event = menu.pollInput()) {
            case 2:
            case 3: {
                if (menu.listIndex == 1) {/*菜单列[1]是物品列表*/
                    if (event == 3) {
                        // 切换到界面4
                        game.setScreen(4, 0);
                    }
                }
                if (menu.listIndex == 2) {/*进入购买确认*/
                    if (event == 2) {
                        if (menu.cursorIndex == 0) {/*选择确定?*/
                            Goods currentGoods = (Goods) menu.getItemAt(1);
                            if (buyMode) {/*购买模式*/
                                if (game.money >= currentGoods.price) {
                                    // addToInventory returning false means the item was added;
                                    // money is taken only then, and true means the inventory is
                                    // full.
                                    if (!ResourceCache.addToInventory(
                                            currentGoods.itemId, 1)) {
                                        game.money -= currentGoods.price;
                                    } else {
                                        game.showDialog(-1, "东西太多了", null,
                                                true);
                                    }
                                } else {
                                    game.showDialog(-1, "买不起了", null,
                                            true);
                                }
                            } else {/*出售模式*/
                                // 卖出价格为买入价格的一半
                                game.money += currentGoods.price / 2;
                                // Credit comes before removal; the sale price is the same floor of
                                // half the price shown in drawRow.
                                ResourceCache.addToInventory(
                                        currentGoods.itemId, -1);
                                // Refreshes the list so an item sold to zero disappears and the
                                // cursor does not point at it.
                                removeEmptyGoods();
                            }
                        }
                        // Any action in the confirm column, yes or cancel, pops one level back to
                        // the list.
                        menu.pendingPops = 1;
                    }
                    break;
                }
            }
        }
    }
}
