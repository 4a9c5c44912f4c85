import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs MainPro in MicroEmulator with no window, presses its keys as a user does
 * and reads the game's fields.
 */
public final class Phone
{
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static final StringBuffer LOG = new StringBuffer();

    private static String requested;
    private static Image screen;

    /**
     * Starts MainPro as MicroEmulator's Headless does, on a display that paints each repaint
     * request at once (on the thread that asks, as serviceRepaints would) into an off-screen picture.
     */
    public static void start()
    {
        // Copies all output into LOG for assertCleanLog.
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent()
            {
                // Paints at once on the thread that asked, so a field read after a key sees a
                // painted frame.
                public void repaintRequest(int x, int y, int width, int height)
                {
                    if (screen == null)
                    {
                        // One off-screen picture, made once and painted over each time.
                        screen = Image.createImage(240, 320);
                    }
                    display().paint(screen.getGraphics());
                }
            };
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }

            public InputStream getResourceAsStream(String name)
            {
                // Resources load from the current MIDlet's class, so they come through the
                // emulator's loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url)
            {
                requested = url;
                // Returning false tells the MIDlet it need not exit for the request.
                return false;
            }
        };
        Common common = new Common(context);
        // "--rms memory" keeps record stores in memory, not on disk.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "MainPro")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        common.initMIDlet(true);
        // Waits for the MIDlet's first displayable.
        waitFor("MainPro shown", () -> current() != null);
    }

    /** The last address the MIDlet asked the phone to open. */
    public static String requested()
    {
        return requested;
    }

    private static PrintStream tee(final PrintStream out)
    {
        return new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                out.write(b);
                // Each byte becomes one char, which is enough to find the ASCII markers.
                LOG.append((char) b);
            }

            public void write(byte[] b, int off, int len)
            {
                out.write(b, off, len);
                LOG.append(new String(b, off, len));
            }
        }, true);
    }

    /** Fails on an exception, a picture that did not load or a lost frame in the log. */
    public static void assertCleanLog()
    {
        String log = LOG.toString();
        // Markers for an exception, a picture that failed to load and a lost frame.
        for (String bad : new String[] {"Exception", "paint error", "placeIndex="})
        {
            int at = log.indexOf(bad);
            if (at >= 0)
            {
                // Shows 300 characters before the marker and up to 2000 after it.
                throw new AssertionError("log holds " + bad + ":\n" + log.substring(Math.max(0, at - 300), Math.min(log.length(), at + 2000)));
            }
        }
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

    /** Presses the keys one after another, each once the game loop has taken the one before. */
    public static void press(int... keys)
    {
        for (int key : keys)
        {
            display().keyPressed(key);
            display().keyReleased(key);
            final Object screen = current();
            // Only GameCanvas has keyCode. The game loop sets it to 0 when it takes the key, and
            // waiting for that keeps one key from overwriting the next.
            if (screen.getClass().getName().equals("GameCanvas"))
            {
                waitFor("key taken by the game loop", () -> getInt(screen, "keyCode") == 0);
            }
            sleep(60);
        }
    }

    /** Presses digit and symbol keys by their characters: "5", "*#79#". */
    public static void type(String keys)
    {
        for (char c : keys.toCharArray())
        {
            // Digit characters pass as their own codes, which equal KEY_NUM0 to KEY_NUM9 (48 to
            // 57).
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
        // Every wait gives up after 20 seconds.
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
        // A null target reads a static field.
        return f.get(target instanceof Class ? null : target);
    }

    public static int getInt(Object target, String name) throws Exception
    {
        // Through Number, so byte, short and int fields all read.
        return ((Number) get(target, name)).intValue();
    }

    public static Object canvas()
    {
        return current();
    }

    /** One of the game's classes, as the emulator loaded it. */
    public static Class<?> gameClass(String name) throws Exception
    {
        // Loading through the MIDlet's loader reaches the copy it runs, with its statics, rather
        // than a second copy.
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

    /** From the main menu: start, then the submenu's item (0 new game, 1 continue, 2 tutorial). */
    public static void startSubmenu(int item) throws Exception
    {
        openMenuItem(0);
        waitFor("start submenu", () -> getInt(canvas(), "screenState") == 20 && getInt(canvas(), "shownItems") == 3);
        for (int i = 0; i < item; i++)
        {
            type("8");
        }
        type("5");
    }

    public static Object game() throws Exception
    {
        return get(canvas(), "game");
    }

    /** Presses 5 through the dialogs until a level is in play and the player stands still. */
    public static void playOn() throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        // In play means state 3, phase 2, no dialog open and the player standing.
        while (!(state() == 3 && getInt(game(), "phase") == 2 && !(Boolean) get(game(), "overlayOpen")
                && ((int[]) get(game(), "playerState"))[0] == 2))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("no level came into play");
            }
            // 5 is pressed only on the cave map or over an open dialog; otherwise it waits.
            if (state() == 4 || state() == 3 && (Boolean) get(game(), "overlayOpen"))
            {
                type("5");
            }
            sleep(20);
        }
    }

    /** From the main menu: a new game, up to level 1 in play. */
    public static Object newGame() throws Exception
    {
        startSubmenu(0);
        waitFor("cave map", () -> state() == 4);
        playOn();
        return game();
    }

    /** The banner's message while one shows, else null. */
    public static String banner() throws Exception
    {
        Object banner = gameClass("MessageBanner").getMethod("getInstance").invoke(null);
        // state[1] above 0 means the banner is showing.
        return ((int[]) get(banner, "state"))[1] > 0 ? (String) get(banner, "text") : null;
    }

    public static Object dialog() throws Exception
    {
        return gameClass("Dialog").getMethod("getInstance").invoke(null);
    }

    /** The save record "kmzpsd" as the game reads it: gate, level, score, best score, best level. */
    public static int[] save() throws Exception
    {
        byte[] d = (byte[]) gameClass("ResourceStore").getMethod("loadRecord", String.class).invoke(null, "kmzpsd");
        // Little-endian pairs. Example: bytes 2 and 3 of 0xD2 and 0x04 give a best score of 1234.
        return new int[] {d[0] & 255, d[1] & 255, (d[6] & 255) | (d[7] & 255) << 8,
            (d[2] & 255) | (d[3] & 255) << 8, (d[4] & 255) | (d[5] & 255) << 8};
    }

    /** Calls one of the canvas's own methods, such as hideNotify. */
    public static void call(String method) throws Exception
    {
        Method m = canvas().getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(canvas());
    }

    public static int[] player() throws Exception
    {
        return (int[]) get(game(), "playerState");
    }

    /** Waits until the player stands still again after a key. */
    public static void waitStill() throws Exception
    {
        // The sleep lets the move begin first, so the still state from before the key is not taken
        // as the end.
        sleep(60);
        waitFor("player standing", () -> player()[0] == 2);
    }

    /** Turns the main menu's carousel (key 4) to item k and confirms it. */
    public static void openMenuItem(int k) throws Exception
    {
        // Only key 4 turns the carousel, so reaching a lower index means wrapping round.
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
        // state is static on the canvas class.
        return getInt(canvas().getClass(), "state");
    }
}
