/*
 * Runs the main menu's items on one MIDlet started with a save record already written, checking
 * each screen an item opens and how it gets back to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's jobs, one MIDlet for all, each test starting and ending on the menu. */
public class MenuTest
{
    @BeforeClass
    public static void startWithASave() throws Exception
    {
        // Phone.start rather than toMainMenu, so the record is written while MenuScreen still
        // shows and the menu later reads it.
        Phone.start();
        byte[] save = new byte[20];
        // Best score little-endian in bytes 2 and 3, as Phone.save reads it: 1234 is 0x04D2, so
        // the casts keep 0xD2 and 4, and 0xD2 | 4 << 8 gives 1234 again.
        save[2] = (byte) 1234;
        save[3] = (byte) (1234 >> 8);
        // Best level in byte 4 with byte 5 left 0, so it reads as 17.
        save[4] = 17;
        Phone.gameClass("ResourceStore").getMethod("saveRecord", String.class, byte[].class).invoke(null, "kmzpsd", save);
        Phone.type("5");
        Phone.waitFor("logo screen", () -> Phone.state() == 1);
        Phone.type("5");
        Phone.waitForMenu();
    }

    @After
    public void cleanLog()
    {
        // Every test ends on the menu, so the log is checked after each one on the shared MIDlet.
        Phone.assertCleanLog();
    }

    private static int screen() throws Exception
    {
        return Phone.getInt(Phone.canvas(), "screenState");
    }

    @Test
    public void carouselTurnsBothWaysOverSevenItems() throws Exception
    {
        Phone.openMenuItem(0);
        Phone.waitFor("submenu", () -> screen() == 20 && Phone.getInt(Phone.canvas(), "shownItems") == 3);
        // 2 moves to the submenu's last item and 5 confirms it, going back to the menu.
        Phone.type("25");
        Phone.waitForMenu();
        int[] seen = new int[8];
        for (int i = 0; i < 7; i++)
        {
            Phone.type("4");
            Phone.waitForMenu();
            seen[i] = Phone.getInt(Phone.canvas(), "menuIndex");
        }
        Phone.type("6");
        Phone.waitForMenu();
        seen[7] = Phone.getInt(Phone.canvas(), "menuIndex");
        // From item 0, key 4 steps forward to 6 and wraps to 0 after it, and key 6 steps back from
        // 0 to 6, so the carousel holds seven items.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 0, 6}, seen);
    }

    @Test
    public void startSubmenuCyclesAndGoesBack() throws Exception
    {
        Phone.openMenuItem(0);
        Phone.waitFor("submenu", () -> screen() == 20 && Phone.getInt(Phone.canvas(), "shownItems") == 3);
        Phone.type("2");
        // Key 2 wraps up from the first item to selection 3, and key 8 wraps down from 3 to 0.
        assertEquals(3, Phone.getInt(Phone.canvas(), "selection"));
        Phone.type("8");
        assertEquals(0, Phone.getInt(Phone.canvas(), "selection"));
        Phone.type("2");
        Phone.type("5");
        Phone.waitForMenu();
    }

    @Test
    public void settingsFlipEachToggle() throws Exception
    {
        Class<?> sound = Phone.gameClass("SoundPlayer");
        boolean music = (Boolean) Phone.get(sound, "musicMuted");
        boolean effects = (Boolean) Phone.get(sound, "effectsMuted");
        boolean vibrate = (Boolean) Phone.get(Phone.canvas(), "vibrateOn");
        Phone.openMenuItem(3);
        Phone.waitFor("settings", () -> screen() == 8 && Phone.getInt(Phone.canvas(), "shownItems") == 3);
        // 5 flips the selected toggle and 8 moves down one item; the last "85" reaches the fourth
        // item, which leads back to the menu.
        Phone.type("5");
        assertEquals(!music, Phone.get(sound, "musicMuted"));
        Phone.type("85");
        assertEquals(!effects, Phone.get(sound, "effectsMuted"));
        Phone.type("85");
        assertEquals(!vibrate, Phone.get(Phone.canvas(), "vibrateOn"));
        Phone.type("85");
        Phone.waitForMenu();
    }

    @Test
    public void highScoresShowTheSavedBests() throws Exception
    {
        Phone.openMenuItem(4);
        Phone.waitFor("high scores", () -> screen() == 15);
        int[] score = (int[]) Phone.get(Phone.canvas(), "bestScoreDigits");
        int[] level = (int[]) Phone.get(Phone.canvas(), "bestLevelDigits");
        // The digit arrays come from the record written in startWithASave, one digit an entry,
        // with a separate count.
        assertEquals("1234", digits(score, Phone.getInt(Phone.canvas(), "bestScoreDigitCount")));
        assertEquals("17", digits(level, Phone.getInt(Phone.canvas(), "bestLevelDigitCount")));
        Phone.type("5");
        Phone.waitForMenu();
    }

    private static String digits(int[] d, int n)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++)
        {
            b.append(d[i]);
        }
        return b.toString();
    }

    @Test
    public void helpScrollsThroughItsText() throws Exception
    {
        Phone.openMenuItem(2);
        Phone.waitFor("help", () -> screen() == 6);
        Object box = Phone.get(Phone.canvas(), "textBox");
        assertEquals("帮助信息", Phone.get(Phone.canvas(), "title"));
        // the loop shows the help screen before it lays the text out
        Phone.waitFor("help longer than its box", () -> (Boolean) box.getClass().getMethod("hasNext").invoke(box));
        assertFalse((Boolean) box.getClass().getMethod("hasPrev").invoke(box));
        // 8 scrolls the help box down a line and 2 scrolls it back up, as hasPrev shows.
        Phone.type("8");
        assertTrue((Boolean) box.getClass().getMethod("hasPrev").invoke(box));
        Phone.type("2");
        assertFalse((Boolean) box.getClass().getMethod("hasPrev").invoke(box));
        Phone.type("5");
        Phone.waitForMenu();
    }

    @Test
    public void textFilesKeepTheirLastLine() throws Exception
    {
        // readLines is checked on two resource files; the second keeps a last line of a single
        // character.
        assertArrayEquals("a last line break adds no line", new String[] {"帮助", "信息"},
            ResourceStore.getInstance().readLines("/crlf.kmz"));
        assertArrayEquals(new String[] {"帮助", "5"}, ResourceStore.getInstance().readLines("/onechar.kmz"));
    }

    @Test
    public void aboutShowsItsText() throws Exception
    {
        Phone.openMenuItem(5);
        Phone.waitFor("about", () -> screen() == 6);
        assertEquals("关于信息", Phone.get(Phone.canvas(), "title"));
        Object box = Phone.get(Phone.canvas(), "textBox");
        assertTrue(((String) Phone.get(box, "text")).startsWith(((String[]) Phone.get(Phone.canvas(), "helpLines"))[2]));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu();
    }

    @Test
    public void moreGamesRequestsTheLaunchersAddress() throws Exception
    {
        Phone.openMenuItem(1);
        // Phone records each platformRequest address, so the test waits until the menu item has
        // asked for this one.
        Phone.waitFor("platform request", () -> 
            "http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID".equals(Phone.requested()));
        Phone.waitForMenu();
    }

    @Test
    public void exitQuestionGoesBackOnTheRightSoftKey() throws Exception
    {
        Phone.openMenuItem(6);
        Phone.waitFor("exit question", () -> screen() == 9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu();
        assertEquals("GameCanvas", Phone.current().getClass().getName());
        // The right soft key answers the exit question by staying, and the canvas is still
        // current.
        assertTrue(Arrays.asList((String[]) Phone.get(Phone.canvas(), "helpLines")).size() >= 8);
    }
}
