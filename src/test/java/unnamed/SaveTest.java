/*
 * Saves progress from the in-game system menu and checks that the saved state comes back. A game
 * is changed, saved, changed again, then loaded, once from the system menu and once from the title
 * after a new engine starts. assertSaved compares money, party size, scene, hero tile, an item
 * count, a set state and the hero's first equipped item against the values applied before saving.
 * Two more cases check that saving is refused with 此处不行 and the menu stays open: one when the
 * record store is prefilled, and one in the field scene.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    private static void assertSaved(GameEngine game) throws Exception {
        // 123 is the 100 a new game starts with plus the 23 given before saving.
        assertEquals(123, game.money);
        assertEquals(2, game.activeMembers.size());
        assertEquals(0, game.scene.sceneId);
        assertEquals(5, Phone.hero().tileCol);
        assertEquals(14, Phone.hero().tileRow);
        assertEquals(2, ResourceCache.getItemDef(2).count);
        assertTrue(ResourceCache.isStateSet(4));
        // Item 10 is the worn sword the hero starts with.
        assertEquals(10, ((BattleUnit) game.activeMembers.elementAt(0)).itemIds[0]);
    }

    @Test
    public void aSaveInTownComesBackFromTheMenuAndFromTheTitle() throws Exception {
        GameEngine game = Phone.newGame();
        Phone.run("aplayer 2;trigger 4;money 23;item 2 2;msprite 0 5 14 1");
        Phone.settle();
        MenuTest.system("保存进度");
        Phone.showing("存档完成");
        Phone.waitFor("the map", () -> game.activeScreen == 4);
        // Undoes every saved change: more money, one member fewer, the items removed and the hero
        // moved. A load that kept any of these would fail assertSaved.
        Phone.run("money 500;dplayer 2;item 2 -2;msprite 0 8 8 2");
        Phone.settle();

        MenuTest.system("读取进度");
        // Money returning to 123 is the sign that the load finished.
        Phone.waitFor("the saved scene", () -> game.activeScreen == 4 && game.money == 123);
        Phone.settle();
        assertSaved(game);

        MenuTest.system("返回主菜单");
        Phone.waitFor("a new engine", () -> Phone.game() != game && Phone.game().activeScreen == 0);
        // Waits for the update that opened the title to end, as Phone.restart does.
        Phone.frames(1);
        // Entry 1 of the title menu loads the save into the new engine.
        MainMenuTest.choose(1);
        Phone.waitFor("the saved scene", () -> Phone.game().activeScreen == 4);
        Phone.settle();
        assertSaved(Phone.game());
    }

    @Test
    public void aFailedSaveIsNotReportedAsDone() throws Exception {
        GameEngine game = Phone.newGame();
        RecordStore store = RecordStore.openRecordStore("record", true);
        for (int i = 0; i < 4; i++) {
            store.addRecord(new byte[4], 0, 4);
        }
        store.deleteRecord(1); // three slots, but not the one that saving writes
        store.closeRecordStore();
        MenuTest.system("保存进度");
        Phone.showing("此处不行");
        // Screen 1 stays open, so the failure is not followed by a return to the map.
        assertEquals(1, game.activeScreen);
    }

    @Test
    public void theFieldAllowsNoSave() throws Exception {
        GameEngine game = Phone.newGame();
        // Scene 1 is the field, where saving is refused with the same message.
        Phone.run("trigger 6;scene 1 9 3 2");
        Phone.waitFor("the field", () -> game.scene.sceneId == 1);
        Phone.settle();
        MenuTest.system("保存进度");
        Phone.showing("此处不行");
        assertEquals(1, game.activeScreen);
    }
}
