/*
 * Opens the main menu's exit question and checks that the left soft key ends the MIDlet.
 */
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void leftSoftKeyOnTheExitQuestionEndsTheMidlet() throws Exception
    {
        Phone.toMainMenu();
        // Kept before leaving, since current() stops being the canvas once the MIDlet ends; get
        // then reads the static exiting flag through this class.
        Class<?> canvas = Phone.canvas().getClass();
        Phone.openMenuItem(6);
        Phone.waitFor("exit question", () -> Phone.getInt(Phone.canvas(), "screenState") == 9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("MIDlet ended", () -> !canvas.isInstance(Phone.current()));
        assertTrue((Boolean) Phone.get(canvas, "exiting"));
        assertNotEquals("GameCanvas", Phone.current().getClass().getName());
    }
}
