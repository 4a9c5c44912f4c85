/*
 * Plays level 1 by keys and checks the result picture, the score, the tip dialog, the move to
 * level 2 and the saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clearing a level by playing it: result, tip dialog, next level, save. */
public class ClearTest
{
    @Test
    public void clearingLeavesOnlyThePlayersTileThenSavesAndGoesOn() throws Exception
    {
        Phone.toMainMenu();
        Object game = Phone.newGame();
        for (String key : new String[] {"6", "5", "6", "6", "6", "4", "4"})
        {
            Phone.type(key);
            // Each key is sent only once the last move has ended or the level is over, so no key
            // arrives during a move.
            Phone.waitFor("player still or level over", () -> Phone.player()[0] == 2 || Phone.getInt(game, "phase") != 2);
        }
        Phone.waitFor("result picture", () -> Phone.getInt(game, "phase") == 8);
        assertEquals(29, Phone.player()[3]);
        assertEquals(50, Phone.getInt(game, "score"));
        Phone.waitFor("tip dialog", () -> (Boolean) Phone.get(game, "overlayOpen"));
        assertEquals(3, Phone.getInt(Phone.dialog(), "mode"));
        Phone.playOn();
        assertEquals(2, Phone.getInt(game, "level"));
        // In Phone.save's order: gate 0, level 2, score 50, best score 50, best level 2.
        assertArrayEquals(new int[] {0, 2, 50, 50, 2}, Phone.save());
        Phone.assertCleanLog();
    }
}
