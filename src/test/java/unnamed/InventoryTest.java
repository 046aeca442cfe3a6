/*
 * Calls ResourceCache and BattleUnit directly instead of pressing keys: stack limits, how state
 * flags toggle, saving and loading flags and inventory, equipping, using items and a unit's own
 * save record. All tests share one game started once, and every call runs under its monitor
 * because the game runs alongside.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class InventoryTest {
    private static GameEngine game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.newGame();
    }

    @Test
    public void stacksHoldOneTo99() {
        synchronized (game) {
            // A plain change returns false; adding 120 to item 2 is clamped to 99 and returns
            // true.
            assertFalse(ResourceCache.addToInventory(5, 1));
            assertTrue(ResourceCache.hasItemAtLeast(5, 1));
            assertFalse(ResourceCache.addToInventory(5, -1));
            assertFalse(ResourceCache.hasItemAtLeast(5, 1));
            assertTrue(ResourceCache.addToInventory(2, 120));
            assertEquals(99, ResourceCache.getItemDef(2).count);
        }
    }

    @Test
    public void oneShotStatesFireOnceAndRepeatableOnesToggle() {
        synchronized (game) {
            // State 0 is repeatable: each call returns values and flips the flag.
            assertNotNull(ResourceCache.toggleStateValues(0));
            boolean set = ResourceCache.isStateSet(0);
            assertNotNull(ResourceCache.toggleStateValues(0));
            assertEquals(!set, ResourceCache.isStateSet(0));
            // State 3 has no commands, so null comes back, yet the flag is set and stays set on a
            // second call.
            assertNull(ResourceCache.toggleStateValues(3)); // no commands, but now set
            assertTrue(ResourceCache.isStateSet(3));
            assertNull(ResourceCache.toggleStateValues(3));
            assertTrue(ResourceCache.isStateSet(3));
            // 77 is past the defined states and gives null.
            assertNull(ResourceCache.toggleStateValues(77));
        }
    }

    @Test
    public void theInventoryAndTheFlagsComeBackFromTheirRecord() throws Exception {
        synchronized (game) {
            ResourceCache.addToInventory(13, 2);
            ResourceCache.toggleStateValues(6);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Flags are written before the inventory and read back in the same order at 567.
            ResourceCache.saveStateFlags(out);
            ResourceCache.saveInventory(out);
            // The two items are taken back out and event.bin is reloaded, which clears flag 6, so
            // only the saved record can restore both.
            ResourceCache.addToInventory(13, -2);
            DataUtil.loadFile("/event.bin", -1);
            ResourceCache.loadStates(DataUtil.input);
            assertFalse(ResourceCache.isStateSet(6));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            ResourceCache.loadStateFlags(in);
            ResourceCache.loadInventory(in);
            assertTrue(ResourceCache.isStateSet(6));
            assertTrue(ResourceCache.hasItemAtLeast(13, 2));
        }
    }

    @Test
    public void equipmentTakesTheSlotsPlaceAndItemsHealUpToTheMost() throws Exception {
        synchronized (game) {
            BattleUnit hero = new BattleUnit(1, false);
            Goods wood = ResourceCache.getItemDef(10);
            Goods iron = ResourceCache.getItemDef(11);
            int worn = wood.equipped;
            hero.equip(wood, true);
            // Row 6 column 3 is 12 without equipment; item 10 adds 5 and item 11 adds 12.
            assertEquals(12 + 5, hero.getStat(6, 3));
            hero.equip(iron, true);
            // The iron piece takes slot 0 from the wood one, and the wood one's equipped count
            // goes back to what it was before.
            assertEquals(11, hero.itemIds[0]);
            assertEquals(worn, wood.equipped);
            assertEquals(12 + 12, hero.getStat(6, 3));
            hero.equip(wood, false); // not worn: nothing changes
            assertEquals(12 + 12, hero.getStat(6, 3));
            hero.equip(iron, false);
            assertEquals(12, hero.getStat(6, 3));
            hero.equip(ResourceCache.getItemDef(13), true);
            // Item 13 goes into slot 4 and sets flat flag 50.
            assertEquals(1, hero.stats[50]);

            hero.setStat(3, 0, 50, true);
            hero.use(ResourceCache.getItemDef(1));
            // A herb heals 50 only up to 60, the most row 3 reaches here.
            assertEquals(60, hero.getStat(3, 0));
            hero.setStat(3, 0, 0, true);
            assertTrue(hero.knockedOut);
            hero.use(ResourceCache.getItemDef(1)); // a herb does not revive
            assertTrue(hero.knockedOut);
            // Item 3 revives the hero with 20, while item 1 left him knocked out.
            hero.use(ResourceCache.getItemDef(3));
            assertFalse(hero.knockedOut);
            assertEquals(20, hero.getStat(3, 0));

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The record round trip keeps row 3, the slot 4 item and flag 50.
            hero.writeTo(new DataOutputStream(bytes));
            BattleUnit loaded = new BattleUnit(1, false);
            loaded.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals(20, loaded.getStat(3, 0));
            assertEquals(13, loaded.itemIds[4]);
            assertEquals(1, loaded.stats[50]);
        }
    }
}
