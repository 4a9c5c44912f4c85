/*
 * Walks the tutorial by polling the game every 20 ms while its state is 3: an open overlay or step
 * 13 is dismissed with key 5, and at step 12 the expected key code is mapped to a phone key and
 * its effect checked against the kind of action. It records each level seen, and at the end
 * expects levels 1 to 3 in order and the skip banner to have appeared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The tutorial's three lessons, played as their prompts ask, then back to the menu. */
public class TutorialTest
{
    // phone key for each internal key code a prompt may ask for
    private static final String KEYS = " 24865  3  0";

    @Test
    public void threeLessonsPlayThroughTheirPrompts() throws Exception
    {
        Phone.toMainMenu();
        Phone.startSubmenu(2);
        Phone.waitFor("tutorial", () -> Phone.state() == 3);
        Object game = Phone.game();
        List<Integer> lessons = new ArrayList<Integer>();
        boolean skipBanner = false;
        boolean wrongKeyTried = false;
        while (Phone.state() == 3)
        {
            skipBanner |= "按5号键略过对话".equals(Phone.banner());
            int level = Phone.getInt(game, "level");
            // A level is appended only when it differs from the last one, so 1, 1, 2, 3 becomes 1,
            // 2, 3.
            if (lessons.isEmpty() || lessons.get(lessons.size() - 1) != level)
            {
                lessons.add(level);
            }
            int step = Phone.getInt(game, "eventStep");
            if ((Boolean) Phone.get(game, "overlayOpen") || step == 13)
            {
                Phone.type("5");
            }
            else if (step == 12)
            {
                int expected = Phone.getInt(game, "expectedKey");
                int index = Phone.getInt(game, "eventIndex");
                if (!wrongKeyTried)
                {
                    // Only the first prompt gets a wrong key: 6 if the prompt wants 5, else 5.
                    Phone.type(expected == 5 ? "6" : "5");
                    assertEquals("a wrong key leaves the prompt waiting", 12, Phone.getInt(game, "eventStep"));
                    wrongKeyTried = true;
                }
                int[] before = Phone.player().clone();
                int side = Phone.getInt(game, "side");
                int score = Phone.getInt(game, "score");
                // KEYS maps the code to its phone key by index; code 11 gives 0, code 8 gives 3.
                Phone.type(String.valueOf(KEYS.charAt(expected)));
                Phone.waitFor("prompt done", () -> Phone.getInt(game, "eventIndex") != index || Phone.state() != 3);
                int[] after = Phone.player();
                if (expected == 11)
                {
                    assertEquals(1 - side, Phone.getInt(game, "side"));
                }
                else if (expected == 8)
                {
                    assertEquals(score + 10, Phone.getInt(game, "score"));
                }
                else if (expected == 5)
                {
                    // Key 5 jumps two cells, so the cell index moves by 2 in a row or 16 across
                    // rows of 8.
                    assertTrue(Math.abs(after[3] - before[3]) == 2 || Math.abs(after[3] - before[3]) == 16);
                }
                else if (before[9] == expected)
                {
                    // Facing the asked direction already, the key moves one cell; otherwise it
                    // only turns the player.
                    assertTrue("moved one cell", Math.abs(after[3] - before[3]) == 1 || Math.abs(after[3] - before[3]) == 8);
                }
                else
                {
                    assertEquals("turned", expected, after[9]);
                }
                assertTrue("stands on a tile", ((int[][]) Phone.get(game, "cellState"))[after[3]][0] == 1);
            }
            Phone.sleep(20);
        }
        Phone.waitForMenu();
        assertEquals(Arrays.asList(1, 2, 3), lessons);
        assertTrue(skipBanner);
        Phone.assertCleanLog();
    }
}
