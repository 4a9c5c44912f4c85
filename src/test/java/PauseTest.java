/*
 * Walks the pause menu through resume, restart, help, settings and back to the menu, and checks
 * that hideNotify shows the interruption screen both in play and on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: resume, restart, help, settings, back to the menu; and an interruption. */
public class PauseTest
{
    private static void pause() throws Exception
    {
        Phone.press(Phone.SOFT_RIGHT);
        // subState 0 is the pause menu's own list rather than its help or settings screens.
        Phone.waitFor("pause menu", () -> Phone.state() == 5 && Phone.getInt(Phone.canvas(), "subState") == 0);
    }

    private static int sub() throws Exception
    {
        return Phone.getInt(Phone.canvas(), "subState");
    }

    @Test
    public void pauseMenuItemsDoWhatTheySay() throws Exception
    {
        Phone.toMainMenu();
        Object game = Phone.newGame();
        Phone.type("6");
        Phone.type("5");
        Phone.waitStill();
        // The restart below puts this entry back to 25 and the phase to 0.
        assertEquals(27, Phone.player()[3]);

        pause();
        Phone.type("5");
        Phone.waitFor("resumed", () -> Phone.state() == 3);

        pause();
        Phone.type("85");
        Phone.waitFor("restarted", () -> Phone.state() == 3);
        assertEquals(25, Phone.player()[3]);
        assertEquals(0, Phone.getInt(game, "phase"));
        Phone.playOn();

        pause();
        Phone.type("885");
        assertEquals(2, sub());
        Object box = Phone.get(Phone.canvas(), "textBox");
        assertTrue(((String) Phone.get(box, "text")).startsWith(((String[]) Phone.get(Phone.canvas(), "helpLines"))[3]));
        Phone.type("5");
        assertEquals(0, sub());

        // 8 and 5 from help's item open settings (subState 3), where "85" flips the second toggle
        // and "885" leads back to play.
        Phone.type("85");
        assertEquals(3, sub());
        Class<?> sound = Phone.gameClass("SoundPlayer");
        boolean effects = (Boolean) Phone.get(sound, "effectsMuted");
        Phone.type("85");
        assertEquals(!effects, Phone.get(sound, "effectsMuted"));
        Phone.type("885");
        Phone.waitFor("back in play", () -> Phone.state() == 3);

        // an interruption shows its prompt; 5 brings the pause menu
        Phone.call("hideNotify");
        assertEquals(8, Phone.state());
        Phone.type("5");
        Phone.waitFor("pause menu", () -> Phone.state() == 5);

        // 2 wraps to the last item, whose question is subState 4; answering 8 then 5 returns to
        // play, while later 5 alone goes to the menu.
        Phone.type("2");
        Phone.type("5");
        assertEquals(4, sub());
        Phone.type("8");
        Phone.type("5");
        Phone.waitFor("back in play", () -> Phone.state() == 3);
        pause();
        Phone.type("25");
        Phone.type("5");
        Phone.waitForMenu();

        // On the menu hideNotify also shows the interruption screen, and 5 returns to the menu.
        Phone.call("hideNotify");
        assertEquals(8, Phone.state());
        Phone.type("5");
        Phone.waitForMenu();
        Phone.assertCleanLog();
    }
}
