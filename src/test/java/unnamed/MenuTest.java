package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    static MenuBrowser menu() throws Exception {
        return (MenuBrowser) Phone.field(Phone.game().screens[1], "menu");
    }

    static String current() throws Exception {
        Object item = menu().currentItem;
        // Entries are either items or party members.
        return item instanceof Goods ? ((Goods) item).title : ((BattleUnit) item).name;
    }

    /** Moves the in-game menu's cursor down to the entry with this title and chooses it. */
    static void choose(String title) throws Exception {
        for (int i = 0; !title.equals(current()); i++) {
            // A title not found within 12 moves fails the test instead of looping.
            assertTrue("no entry " + title, i < 12);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** Opens the in-game menu with the left soft key; the cursor moves once, so that current() reads the list. */
    static void open() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
    }

    /** Chooses an entry of the in-game menu's 系统菜单. */
    static void system(String entry) throws Exception {
        open();
        choose("系统菜单");
        choose(entry);
    }

    @Test
    public void theMenuShowsStatusEquipsAndUsesItems() throws Exception {
        GameEngine game = Phone.newGame();
        BattleUnit hero = (BattleUnit) game.activeMembers.elementAt(0);
        Phone.run("state 10 -1");
        Phone.settle();
        open();
        assertEquals(1, game.activeScreen);

        choose("角色属性");
        choose("勇者");
        assertEquals(7, menu().listIndex); // the status panel
        // Each right soft key backs out one level.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);

        choose("角色装备");
        choose("勇者");
        choose("防具");
        choose("皮甲");
        assertEquals(12, hero.itemIds[1]);
        // The leather armour sets row 7 to 12; without it the value is 8.
        assertEquals(12, hero.getStat(7, 3));
        choose("防具");
        choose("卸下装备");
        assertEquals(0, hero.itemIds[1]);
        assertEquals(8, hero.getStat(7, 3));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);

        choose("使用物品");
        choose("药草");
        choose("勇者");
        assertEquals(40, hero.getStat(3, 0));
        assertEquals(0, Phone.field(hero, "hitTimer")); // no hit left for the next battle to show
        assertEquals(2, ResourceCache.getItemDef(1).count);
        Phone.press(Phone.RIGHT_SOFT);

        choose("道具查看");
        // The item view is list 3.
        assertEquals(3, menu().listIndex);
        Phone.press(Phone.RIGHT_SOFT);
        // Backing out past the top level returns to the map.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the map", () -> game.activeScreen == 4);
    }
}
