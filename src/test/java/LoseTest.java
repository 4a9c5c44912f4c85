/*
 * Loses level 1 by falling off the grid, by running out of time and by emptying both gauges, each
 * time checking the result picture, the dialog's mode and the return to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Losing a level three ways; each ends with the game-over talk and the main menu. */
public class LoseTest
{
    /**
     * Runs once; each test ends back on the main menu, so the next one can start a new game from
     * there.
     */
    @BeforeClass
    public static void menu() throws Exception
    {
        Phone.toMainMenu();
    }

    private static void gameOverThenMenu(Object game, int dialogMode) throws Exception
    {
        Phone.waitFor("result picture", () -> Phone.getInt(game, "phase") == 8);
        Phone.waitFor("game-over dialog", () -> (Boolean) Phone.get(game, "overlayOpen"));
        assertEquals(dialogMode, Phone.getInt(Phone.dialog(), "mode"));
        // Presses 5 through the game-over talk until play ends.
        while (Phone.state() == 3)
        {
            Phone.type("5");
        }
        Phone.waitForMenu();
        Phone.assertCleanLog();
    }

    @Test
    public void walkingOffTheGridFallsAndEndsTheGame() throws Exception
    {
        Object game = Phone.newGame();
        Phone.type("8");
        Phone.waitFor("falling", () -> Phone.player()[0] == 4);
        gameOverThenMenu(game, 4);
    }

    @Test
    public void runningOutOfTimeEndsTheGame() throws Exception
    {
        Object game = Phone.newGame();
        Phone.waitFor("timer at 10 warns", () -> {
            java.lang.reflect.Field f = game.getClass().getDeclaredField("timeLeft");
            f.setAccessible(true);
            // Sets the timer down to 11 so the warning banner comes soon instead of after the
            // whole level's time.
            if (f.getInt(game) > 11)
            {
                f.setInt(game, 11);
            }
            return "危险!!危险!!妖精正在快速逼近".equals(Phone.banner());
        });
        gameOverThenMenu(game, 4);
    }

    @Test
    public void bothGaugesEmptyEndTheGame() throws Exception
    {
        Object game = Phone.newGame();
        int[] gauges = (int[]) Phone.get(game, "gauges");
        // The array is the game's own field, so zeroing it here empties both gauges in play.
        gauges[0] = 0;
        gauges[1] = 0;
        gameOverThenMenu(game, 2);
    }
}
