import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs MainPro in MicroEmulator's headless mode, presses its keys as a user does
 * and reads the game's fields.
 */
public final class Phone
{
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static final StringBuffer LOG = new StringBuffer();

    public static void start()
    {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "MainPro"});
        waitFor("MainPro shown", () -> current() != null);
    }

    private static PrintStream tee(final PrintStream out)
    {
        return new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                out.write(b);
                LOG.append((char) b);
            }

            public void write(byte[] b, int off, int len)
            {
                out.write(b, off, len);
                LOG.append(new String(b, off, len));
            }
        }, true);
    }

    /** What the emulator and the game printed so far. */
    public static String log()
    {
        return LOG.toString();
    }

    /** Fails on an exception, a picture that did not load or a lost frame in the log. */
    public static void assertCleanLog()
    {
        for (String bad : new String[] {"Exception", "paint error", "placeIndex="})
        {
            if (log().contains(bad))
            {
                throw new AssertionError("log holds " + bad + ":\n" + log());
            }
        }
    }

    /** Paints the current screen once into an off-screen picture, as the phone would. */
    public static void paint()
    {
        Image screen = Image.createImage(240, 320);
        display().paint(screen.getGraphics());
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current()
    {
        try
        {
            return display().getCurrent();
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /** Presses the keys one after another, a few frames apart. */
    public static void press(int... keys)
    {
        for (int key : keys)
        {
            display().keyPressed(key);
            display().keyReleased(key);
            sleep(80);
            paint();
        }
    }

    /** Presses digit and symbol keys by their characters: "5", "*#79#". */
    public static void type(String keys)
    {
        for (char c : keys.toCharArray())
        {
            press(c == '*' ? Canvas.KEY_STAR : c == '#' ? Canvas.KEY_POUND : c);
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    public interface Check
    {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Check check)
    {
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            try
            {
                if (check.holds())
                {
                    return;
                }
            }
            catch (Exception e)
            {
                // not there yet
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** A field of the object, or a static field where target is a class. */
    public static Object get(Object target, String name) throws Exception
    {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    public static int getInt(Object target, String name) throws Exception
    {
        return ((Number) get(target, name)).intValue();
    }

    public static Object canvas()
    {
        return current();
    }

    /** One of the game's classes, as the emulator loaded it. */
    public static Class<?> gameClass(String name) throws Exception
    {
        return current().getClass().getClassLoader().loadClass(name);
    }

    /** Starts the MIDlet and goes on from MenuScreen and the logo to the main menu. */
    public static void toMainMenu() throws Exception
    {
        start();
        type("5");
        waitFor("logo screen", () -> state() == 1);
        type("5");
        waitForMenu();
    }

    public static void waitForMenu()
    {
        waitFor("main menu", () -> state() == 2 && getInt(canvas(), "screenState") == 0);
    }

    /** Turns the main menu's carousel (key 4) to item k and confirms it. */
    public static void openMenuItem(int k) throws Exception
    {
        while (getInt(canvas(), "menuIndex") != k)
        {
            type("4");
            waitForMenu();
        }
        type("5");
    }

    /** GameCanvas's state (1 logo, 2 menu, 3 play, 4 cave map, 5 pause, 6 ending, 8 interrupted, 9 wipe). */
    public static int state() throws Exception
    {
        return getInt(canvas().getClass(), "state");
    }
}
