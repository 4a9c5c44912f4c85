/*
 * Plays the gauge rules through a new game, reaching into its fields to force each edge case:
 * gauge 0 set low before stepping onto an item, score set just under 300 before a score item, and
 * gauge 0 emptied to raise the switch prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The gauges' rules: they drain, items refill them, 300 points fill both, an empty one asks for a switch. */
public class RulesTest
{
    @Test
    public void gaugesDrainRefillAndAskForASwitchWhenEmpty() throws Exception
    {
        Phone.toMainMenu();
        Object game = Phone.newGame();
        int[] gauges = (int[]) Phone.get(game, "gauges");
        int full = gauges[0];
        Phone.waitFor("stamina draining", () -> gauges[0] < full);

        Phone.type("6");
        Phone.type("5");
        Phone.waitStill();
        gauges[0] = 10;
        Phone.type("6");
        Phone.waitStill();
        // 10 plus the item's 15 is 25; the window allows one or two points spent on the step.
        assertTrue("stamina item on 28 adds 15 after the step's cost: " + gauges[0], gauges[0] >= 23 && gauges[0] <= 24);

        Field score = game.getClass().getDeclaredField("score");
        score.setAccessible(true);
        score.setInt(game, 290);
        gauges[1] = 5;
        Phone.type("6");
        Phone.waitStill();
        // 290 plus the item's 50 crosses 300, which also lifts gauge 1 from 5 to 40.
        assertEquals(340, Phone.getInt(game, "score"));
        assertEquals("金币让您荣光焕发", Phone.banner());
        assertEquals(40, gauges[1]);

        gauges[0] = 0;
        Phone.type("6");
        Phone.waitFor("switch prompt", () -> (Boolean) Phone.get(game, "overlayOpen"));
        assertEquals(0, ((int[]) Phone.get(Phone.dialog(), "current"))[1]);
        Phone.playOn();
        // The step typed with gauge 0 empty left the player on 29.
        assertEquals(29, Phone.player()[3]);
        Phone.type("0");
        Phone.waitStill();
        assertEquals(1, Phone.getInt(game, "side"));
        Phone.type("4");
        assertEquals("the other character moves on", 2, Phone.player()[9]);
        Phone.assertCleanLog();
    }
}
