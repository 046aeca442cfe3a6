/*
 * Evaluates condition strings with a ConditionParser built once on a shared game: digits as truth
 * values, comparisons, &, |, ! and brackets, then the names that read game values (money, choice,
 * result, item[], event[], status[]). Conditions that read the game go through holds, which takes
 * the game's monitor; values the parser reads are set under the same monitor first.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConditionParserTest {
    private static GameEngine game;
    private static ConditionParser parser;

    @BeforeClass
    public static void startAGame() throws Exception {
        game = Phone.newGame();
        parser = new ConditionParser(game);
    }

    private static boolean holds(String condition) {
        // evaluate reads game fields, so the call holds the game's monitor while the game runs.
        synchronized (game) {
            return parser.evaluate(condition);
        }
    }

    @Test
    public void numbersComparisonsAndLogic() {
        assertTrue(holds("1"));
        assertFalse(holds("0"));
        assertTrue(holds("3>2"));
        assertFalse(holds("3<2"));
        assertTrue(holds("2=2"));
        assertTrue(holds("1&2"));
        assertFalse(holds("1&0"));
        assertTrue(holds("0|5"));
        assertTrue(holds("!0"));
        // ! applies to the bracketed value: 1|0 holds, so its negation does not.
        assertFalse(holds("!(1|0)"));
        assertTrue(holds("(2>1)&(3>2)"));
        assertFalse(holds("(2>1)&(3<2)"));
    }

    /**
     * The timeout makes a parser that never finishes reading the minus fail the test instead of
     * hanging.
     */
    @Test(timeout = 10000)
    public void aMinusSignReadsAsANumber() {
        assertTrue(new ConditionParser(game).evaluate("0>-1")); // reads no game value, so takes no lock
    }

    @Test
    public void anOpenBracketMakesTheConditionFalse() {
        assertFalse(holds("(1"));
    }

    @Test
    public void theGamesValues() throws Exception {
        synchronized (game) {
            game.money = 250;
            game.choice = 1;
            game.smsStatus = 3;
        }
        assertTrue(holds("money>249"));
        assertTrue(holds("choice=1"));
        // result reads smsStatus, set to 3 above.
        assertTrue(holds("result=3"));
        // A new game holds 3 of item 1, so at least 3 holds and at least 4 does not.
        assertTrue(holds("item[1,3]"));
        assertFalse(holds("item[1,4]"));
        assertFalse(holds("event[4]"));
        // Event 4 becomes set only after the script's trigger 4 has run and the game has settled.
        Phone.run("trigger 4");
        Phone.settle();
        assertTrue(holds("event[4]"));
        assertTrue(holds("status[3]=9"));
        assertTrue(holds("status[4]=12"));
        assertTrue(holds("status[0]=2"));
    }
}
