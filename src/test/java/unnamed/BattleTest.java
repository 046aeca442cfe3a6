/*
 * Drives whole battles through the emulated phone: each test starts a game, runs a script that
 * opens a fight, then presses keys through the battle menu and checks the screen index, money,
 * stat rows, sound id and item counts that follow. The battle's private fields (units, activeUnit,
 * battleOver, unitsAnimating) are read by reflection through Phone.field. DataUtil.autoSkillChance
 * and DataUtil.fleeChance are static and shared by every test in the JVM, so tests that change
 * them rely on the class putting them back afterward. Screen 3 is taken as the battle, 4 as the
 * map and 0 as the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
    /**
     * JUnit builds a new instance for each test, so these fields hold the static chances as they
     * stood before that test changed them.
     */
    private final int autoSkillChance = DataUtil.autoSkillChance;
    private final int fleeChance = DataUtil.fleeChance;

    @After
    public void restoreChances() {
        // Runs after every test, pass or fail, so a chance of 0, -1 or 100 set by one test never
        // reaches the next.
        DataUtil.autoSkillChance = autoSkillChance;
        DataUtil.fleeChance = fleeChance;
    }

    private static BattleScene battle() throws Exception {
        return (BattleScene) Phone.game().screens[3];
    }

    private static boolean over() throws Exception {
        // The battle counts as over once another screen is active or the battle's own battleOver
        // flag is set; the cast unboxes the reflected field.
        return Phone.game().activeScreen != 3 || (Boolean) Phone.field(battle(), "battleOver");
    }

    /** Waits until the party's command menu is up, or the battle is over. */
    private static boolean yourTurn() throws Exception {
        // Since && binds tighter than ||, the wait ends either when the battle is over or when a
        // unit is to act, the message box is closed and no unit is animating.
        Phone.waitFor("the party's turn", () -> over() || Phone.field(battle(), "activeUnit") != null
                && Phone.game().messageBox.isClosed() && !(Boolean) Phone.field(battle(), "unitsAnimating"));
        return !over();
    }

    /** Chooses the battle menu's entry (0 attack, 1 magic, 2 item, 3 flee), then its first entries. */
    private static void command(int entry, int confirms) throws Exception {
        // DOWN presses move the menu cursor to the wanted entry; the FIRE presses then pick it and
        // its first entries, as the comments on the calls say, for example command(1, 3) casting
        // the first spell on the hero.
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        for (int i = 0; i < confirms; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    /** A new game that runs the script, which starts a battle. */
    private static GameEngine fight(String script) throws Exception {
        GameEngine game = Phone.newGame();
        Phone.run(script);
        Phone.waitFor("the battle", () -> game.activeScreen == 3);
        return game;
    }

    private static void attackUntilOver() throws Exception {
        // Each turn attacks the first target; the loop ends only when yourTurn sees the battle
        // over.
        while (yourTurn()) {
            command(0, 2);
        }
    }

    private static RingBuffer units() throws Exception {
        return (RingBuffer) Phone.field(battle(), "units");
    }

    @Test
    public void walkingTheFieldStartsARandomBattle() throws Exception {
        GameEngine game = Phone.newGame();
        Phone.run("trigger 6;setbefall 1 3;scene 1 9 3 2");
        Phone.waitFor("the field", () -> game.scene.sceneId == 1);
        Phone.settle();
        // Stepping down and up in turn walks back and forth over the same tiles; the assertion
        // stops the test after ten tries instead of looping forever.
        for (int i = 0; game.activeScreen != 3; i++) {
            Phone.hold(i % 2 == 0 ? Phone.DOWN : Phone.UP, 4);
            assertTrue("a battle within a few steps", i < 10);
        }
        // With only the hero in the party, entry 0 is taken as the hero and the rest as monsters,
        // so a count of 3 means two monsters.
        Phone.waitFor("the battle", () -> units().count > 1);
        int monsters = units().count - 1;
        assertTrue(monsters >= 1 && monsters <= 3);
        for (int i = 1; i <= monsters; i++) {
            int id = ((BattleUnit) units().peekAt(i)).id;
            assertTrue(id == 10 || id == 11);
        }
        assertEquals(1, game.canvas.sound.soundId);
    }

    @Test
    public void aWonBattleGivesExperienceMoneyAndALevel() throws Exception {
        // 0 keeps the chance-based auto skill from firing, so the turns go as the test's commands
        // lay them out.
        DataUtil.autoSkillChance = 0;
        GameEngine game = fight("item 3 -1;equip 12 1;fight 1 1 2 3 10 10 10");
        BattleUnit hero = (BattleUnit) game.activeMembers.elementAt(0);
        assertTrue(yourTurn());
        command(1, 3); // 治疗 on the hero
        assertEquals(6, hero.getStat(5, 0));
        assertTrue(yourTurn());
        command(2, 3); // a herb, on the hero
        assertTrue((Integer) Phone.field(hero, "hitTimer") > 0); // the battle shows its hit
        // The new game starts with 3 of item 1, so one herb used leaves 2.
        assertEquals(2, ResourceCache.getItemDef(1).count);
        attackUntilOver();
        Phone.waitFor("the map", () -> game.activeScreen == 4);
        Phone.settle();
        // The game starts with 100 money (MainMenuTest checks it), so 130 means the win paid 30.
        assertEquals(130, game.money);
        assertEquals(2, hero.getStat(0, 0));
        // Written as 24 - 20: the row-1 value the test expects once row 0 has reached 2.
        assertEquals(24 - 20, hero.getStat(1, 0));
        assertEquals(80, hero.getStat(2, 3));
        assertEquals(80, hero.getStat(3, 0));
        assertEquals(3, game.canvas.sound.soundId);
        // Back on the map the hero's portrait sprite is expected to have left the cache.
        assertNull(ResourceCache.getSprite("system_4_1")); // the hero's portrait
    }

    @Test
    public void anItemForTheWholeSideRevivesTheFallen() throws Exception {
        DataUtil.autoSkillChance = 0;
        GameEngine game = Phone.newGame();
        Phone.run("aplayer 2;item 1 -3");
        Phone.settle();
        BattleUnit mage = (BattleUnit) game.activeMembers.elementAt(1);
        Goods herb = ResourceCache.getItemDef(3);
        // Direct changes to the mage and the shared item definition are made while holding the
        // game's monitor, as the other tests do for direct changes.
        synchronized (game) {
            // Setting row 3 to 0 knocks the unit out, as InventoryTest checks.
            mage.setStat(3, 0, 0, true);
            // The definition from ResourceCache is shared by all later tests, so the finally block
            // puts category 2 back.
            herb.category = 3; // as the reviving herb, for the whole party
        }
        try {
            Phone.run("fight 1 1 2 1 10");
            Phone.waitFor("the battle", () -> game.activeScreen == 3);
            assertTrue(yourTurn());
            command(2, 3);
            assertTrue(yourTurn());
            // 20 matches the value InventoryTest expects after item 3 revives a fallen unit.
            assertEquals(20, mage.getStat(3, 0));
        } finally {
            herb.category = 2;
        }
    }

    @Test
    public void aLostBattleEndsOnTheTitle() throws Exception {
        GameEngine game = fight("state 1 -1;fight 2 2 2 1 20");
        attackUntilOver();
        Phone.showing("战斗失败");
        Phone.waitFor("the title", () -> game.activeScreen == 0);
        assertTrue(((BattleUnit) game.activeMembers.elementAt(0)).knockedOut);
        // A lost battle leaves smsStatus at 0; compare 1 after a monster runs away.
        assertEquals(0, game.smsStatus);
    }

    @Test
    public void theMonstersFightBackAndThePartyCanFlee() throws Exception {
        DataUtil.autoSkillChance = 0;
        // -1 for the first flee, which the test expects to fail, and 100 at 287 for the second,
        // which it expects to succeed.
        DataUtil.fleeChance = -1;
        GameEngine game = fight("state 500 -1;fight 1 1 2 1 20");
        BattleUnit hero = (BattleUnit) game.activeMembers.elementAt(0);
        assertTrue(yourTurn());
        command(3, 1);
        Phone.showing("逃跑失败");
        assertTrue(yourTurn());
        // The monsters acted during the failed flee, so row 3 is below its starting 500.
        assertTrue(hero.getStat(3, 0) < 500);
        DataUtil.fleeChance = 100;
        command(3, 1);
        Phone.showing("逃离战场");
        Phone.waitFor("the map", () -> game.activeScreen == 4);
        assertEquals(0, game.smsStatus);
        assertEquals(3, game.canvas.sound.soundId);
    }

    @Test
    public void aMonsterThatRunsAwayGivesNothing() throws Exception {
        // At 100 the monster's auto skill always fires; here it runs away, so money stays at its
        // starting 100 and row 1 stays 0.
        DataUtil.autoSkillChance = 100;
        GameEngine game = fight("state 500 -1;fight 1 1 2 1 20");
        BattleUnit hero = (BattleUnit) game.activeMembers.elementAt(0);
        attackUntilOver();
        Phone.waitFor("the map", () -> game.activeScreen == 4);
        assertEquals(100, game.money);
        assertEquals(0, hero.getStat(1, 0));
        assertEquals(1, game.smsStatus);
    }
}
