import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue: with no save a new game, later the saved gate and level; high scores follow the save. */
public class ContinueTest
{
    @Test
    public void continueStartsNewWithoutASaveThenResumesTheSavedLevel() throws Exception
    {
        Phone.toMainMenu();
        // Continue with no save starts a new game, which is why the cave map shows.
        Phone.startSubmenu(1);
        Phone.waitFor("new game's cave map", () -> Phone.state() == 4);
        Phone.playOn();
        Object game = Phone.game();
        Phone.type("*#79#");
        Phone.waitFor("level 2", () -> Phone.getInt(game, "level") == 2);
        Phone.playOn();

        // back to the menu through the pause menu's question
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("pause menu", () -> Phone.state() == 5);
        // Key 2 moves the pause selection, 5 picks it, and the second 5 answers the question.
        Phone.type("2");
        Phone.type("5");
        Phone.type("5");
        Phone.waitForMenu();

        Phone.openMenuItem(4);
        Phone.waitFor("high scores", () -> Phone.getInt(Phone.canvas(), "screenState") == 15);
        // The best level now follows the save, which holds level 2.
        assertEquals(2, ((int[]) Phone.get(Phone.canvas(), "bestLevelDigits"))[0]);
        Phone.type("5");
        Phone.waitForMenu();

        Phone.startSubmenu(1);
        // Resuming goes straight to play (state 3) without the cave map.
        Phone.waitFor("saved level in play", () -> Phone.state() == 3);
        Object resumed = Phone.game();
        assertEquals(0, Phone.getInt(resumed, "gate"));
        assertEquals(2, Phone.getInt(resumed, "level"));
        Phone.playOn();
        Phone.assertCleanLog();
    }
}
