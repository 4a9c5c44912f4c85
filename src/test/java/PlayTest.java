import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, then a level played with keys. */
public class PlayTest
{
    @Test
    public void newGameTellsTheFirstGatesStoryThenPlaysLevelOne() throws Exception
    {
        // Each test starts from the main menu, so it does not depend on where an earlier test left
        // the game.
        Phone.toMainMenu();
        Phone.startSubmenu(0);
        Phone.waitFor("cave map", () -> Phone.state() == 4);
        Object dialog = Phone.gameClass("Dialog").getMethod("getInstance").invoke(null);
        // The story lines are read only once the dialog reaches state 2, the page being shown.
        Phone.waitFor("story page shown", () -> Phone.getInt(dialog.getClass(), "state") == 2);
        String[] story = (String[]) Phone.get(dialog, "lines");
        assertEquals(15, story.length);
        Phone.playOn();
        Object game = Phone.game();
        assertEquals(0, Phone.getInt(game, "gate"));
        assertEquals(1, Phone.getInt(game, "level"));
        assertEquals(25, Phone.player()[3]);

        // turn right, jump over the gap: the tile left behind falls
        Phone.type("6");
        // The first 6 only turns the player to face right (direction 4), and the player stays on
        // 25.
        assertEquals(4, Phone.player()[9]);
        Phone.type("5");
        Phone.waitStill();
        // A jump moves two cells, from 25 to 27.
        assertEquals(27, Phone.player()[3]);
        int[][] cells = (int[][]) Phone.get(game, "cellState");
        // The tile left behind may fall a little later, so the test waits for state 3 instead of
        // asserting at once.
        Phone.waitFor("tile 25 fallen", () -> cells[25][0] == 3);

        // dig the treasure under the player
        int score = Phone.getInt(game, "score");
        Phone.type("3");
        Phone.waitStill();
        assertEquals(score + 10, Phone.getInt(game, "score"));

        // walk onto the score item on 29 across 28: 28 falls, 29 only cracks when left
        Phone.type("6");
        Phone.waitStill();
        Phone.type("6");
        Phone.waitStill();
        // The total of 60 is the 10 for the treasure plus 50 from the score item on 29.
        assertEquals(score + 60, Phone.getInt(game, "score"));
        int time = Phone.getInt(game, "timeLeft");
        Phone.type("6");
        Phone.waitStill();
        // The bound is a minimum because the timer keeps running during the step.
        assertTrue("time item adds", Phone.getInt(game, "timeLeft") >= time + 49);
        assertEquals(1, cells[29][0]);
        assertEquals(3, cells[29][1]);

        // switch character
        Phone.type("0");
        Phone.waitStill();
        assertEquals(1, Phone.getInt(game, "side"));
        assertEquals(2, Phone.getInt(Phone.gameClass("SoundPlayer").getField("instance").get(null), "currentIndex"));

        // the timer runs, and a banner warns near its end
        int left = Phone.getInt(game, "timeLeft");
        // The value is copied into a final local so the lambda can capture it.
        Phone.waitFor("timer ticking", () -> Phone.getInt(game, "timeLeft") < left);
        Phone.assertCleanLog();
    }
}
