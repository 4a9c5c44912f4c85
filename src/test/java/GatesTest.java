/*
 * Clears fourteen levels with the *#79# code, then for each later gate checks the cave map, the
 * first level and the saved gate, and at the end the typed-out ending text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fourteen levels make a gate; the next gate's story; after the seventh gate the ending. */
public class GatesTest
{
    @Test
    public void clearingLevelFourteenOpensTheNextGateAndTheLastEndsTheStory() throws Exception
    {
        Phone.toMainMenu();
        Object game = Phone.newGame();
        for (int level = 1; level <= 14; level++)
        {
            assertEquals(level, Phone.getInt(game, "level"));
            Phone.type("*#79#");
            // Clearing the fourteenth level leads to the cave map rather than a next level, so
            // there is no level to wait for.
            if (level < 14)
            {
                final int next = level + 1;
                Phone.waitFor("next level", () -> Phone.getInt(game, "level") == next);
                Phone.playOn();
            }
        }
        for (int gate = 1; gate < 7; gate++)
        {
            Phone.waitFor("cave map", () -> Phone.state() == 4);
            assertEquals(gate, Phone.getInt(Phone.canvas(), "caveIndex"));
            Phone.playOn();
            assertEquals(gate, Phone.getInt(Phone.game(), "gate"));
            assertEquals(1, Phone.getInt(Phone.game(), "level"));
            assertEquals(gate, Phone.save()[0]);
            // Typing this code during the gate's first level is followed by the next cave map, or
            // after the sixth turn of the loop by the ending.
            Phone.type("*#97#");
        }
        Phone.waitFor("ending", () -> Phone.state() == 6);
        Object box = Phone.get(Phone.canvas(), "textBox");
        assertEquals(((String[]) Phone.get(Phone.canvas(), "helpLines"))[4], Phone.get(box, "text"));
        assertTrue("ending text types out", (Boolean) box.getClass().getMethod("isAnimating").invoke(box));
        Phone.waitFor("typed out", () -> !(Boolean) box.getClass().getMethod("isAnimating").invoke(box));
        Phone.type("5");
        Phone.waitForMenu();
        Phone.assertCleanLog();
    }
}
