/*
 * Exercises the shop screen through key presses, the way a player buys and sells. visit moves the
 * hero below the merchant, talks by holding UP, and answers the 买/卖 question. buy then steps down
 * the shop's menu until the wanted goods is current and confirms. The tests check money, item
 * counts and the refusal messages for too little money and too many items.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    private static MenuBrowser menu() throws Exception {
        // The shop is screen 2, and its menu field holds the current selection.
        return (MenuBrowser) Phone.field(Phone.game().screens[2], "menu");
    }

    /** Chooses the goods with this title in the shop's list, then 确定. */
    private static void buy(String title) throws Exception {
        // Stops once the selected goods has the wanted title, failing after 12 presses if it never
        // appears.
        for (int i = 0; menu().currentItem == null || !title.equals(((Goods) menu().currentItem).title); i++) {
            assertTrue("no goods " + title, i < 12);
            Phone.press(Phone.DOWN);
        }
        // The first FIRE picks the goods and the second confirms with 确定.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
    }

    /** Talks to the merchant and answers 买 (0) or 卖 (1). */
    private static void visit(int answer) throws Exception {
        Phone.run("msprite 0 15 5 0");
        Phone.settle();
        Phone.hold(Phone.UP, 3);
        Phone.showing("要买还是卖");
        if (answer == 1) {
            // RIGHT moves the answer from 买 to 卖.
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the shop", () -> Phone.game().activeScreen == 2);
    }

    @Test
    public void buyingTakesTheListedPrice() throws Exception {
        GameEngine game = Phone.newGame();
        visit(0);
        buy("药草");
        // 药草 costs 10: money goes from 100 to 90, and the count from 3 to 4.
        assertEquals(90, game.money);
        assertEquals(4, ResourceCache.getItemDef(1).count);
        buy("幸运符");
        // 幸运符 costs 80, leaving 10, which is too little for a second one.
        assertEquals(10, game.money);
        buy("幸运符");
        Phone.showing("买不起了");
        assertEquals(1, ResourceCache.getItemDef(13).count);
        Phone.waitFor("the message to close", () -> game.messageBox.isClosed());
        Phone.run("item 1 94");
        buy("药草");
        // At the item limit, the purchase is refused and no money is taken.
        Phone.showing("东西太多了");
        assertEquals(10, game.money);
        assertEquals(99, ResourceCache.getItemDef(1).count);
        Phone.waitFor("the message to close", () -> game.messageBox.isClosed());
        // Two soft-key presses close the shop and return to the map.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the map", () -> game.activeScreen == 4);
    }

    @Test
    public void sellingGivesHalfThePriceForGoodsNotWorn() throws Exception {
        GameEngine game = Phone.newGame();
        visit(1);
        ShopScreen shop = (ShopScreen) game.screens[2];
        for (int i = 0; i < shop.goods.size(); i++) {
            // Equipped items are left out of the goods offered for sale.
            assertTrue(((Goods) shop.goods.elementAt(i)).itemId != 10); // the worn sword is not for sale
        }
        buy("药草");
        // Selling one 药草 pays half its price of 10, so money goes from 100 to 105 and the count
        // from 3 to 2.
        assertEquals(105, game.money);
        assertEquals(2, ResourceCache.getItemDef(1).count);
    }
}
