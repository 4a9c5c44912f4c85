/*
 * Checks MessageBox directly, with boxes sized in characters of the same small system font it
 * uses, on the emulator that Phone starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** MessageBox's rules: wrapping, '&', pages, scrolling, reveal, painting. */
public class MessageBoxTest
{
    @BeforeClass
    public static void phone()
    {
        // Starts the emulator, whose font manager and device the Font and Image calls here go
        // through.
        Phone.start();
    }

    private static Font small()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private static String[] lines(MessageBox box) throws Exception
    {
        return (String[]) Phone.get(box, "lines");
    }

    /** A box as wide as n of the character c, as high as rows lines. */
    private static MessageBox box(char c, int n, int rows, int maxLines)
    {
        MessageBox box = new MessageBox();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++)
        {
            s.append(c);
        }
        // Width fits exactly n copies of c and height exactly rows lines; the tests expect their
        // other ideographs to wrap as if as wide as c.
        box.setBounds(0, 0, small().stringWidth(s.toString()), rows * small().getHeight(), maxLines);
        return box;
    }

    @Test
    public void textWrapsToTheWidthAndBreaksAtAmpersands() throws Exception
    {
        MessageBox box = box('测', 4, 3, 10);
        box.setText("一二三四五六七八九&十");
        assertArrayEquals(new String[] {"一二三四", "五六七八", "九", "十"}, lines(box));
        box.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
        // Fifty characters would make thirteen four-character lines; the cap of 10 drops the rest.
        assertEquals("the box keeps at most its line count", 10, lines(box).length);
    }

    @Test
    public void pagesAndScrollingMoveThroughTheLines() throws Exception
    {
        MessageBox box = box('测', 2, 2, 10);
        box.setText("一二三四五六七八九十");
        assertEquals(5, lines(box).length);
        assertTrue(box.hasNext());
        assertFalse(box.hasPrev());
        box.nextPage();
        box.nextPage();
        // Two nextPage calls reach top 4, the last line alone on its page.
        assertFalse("last page", box.hasNext());
        assertTrue(box.hasPrev());
        box.scrollUp();
        box.scrollUp();
        assertTrue(box.hasNext());
        // From top 2 one scrollDown reaches top 3, where the page ends at the last line, so the
        // second does nothing.
        box.scrollDown();
        box.scrollDown();
        assertFalse(box.hasNext());
        for (int i = 0; i < 5; i++)
        {
            box.scrollUp();
        }
        assertFalse(box.hasPrev());
    }

    @Test
    public void startRevealsThePageStepByStepWithItsDelay() throws Exception
    {
        MessageBox box = box('测', 3, 2, 10);
        box.setText("一二三四五六七八九");
        box.start(1, 0);
        int frames = 0;
        while (box.isAnimating())
        {
            box.animate();
            frames++;
        }
        // Three a line gives three lines and two a page, so six characters are revealed one a
        // call.
        assertEquals("one character a frame over a six-character page", 6, frames);
        box.nextPage();
        assertTrue("the next page reveals anew", box.isAnimating());

        box.setText("一二三四五六");
        // Six characters make one two-line page; step 3 with delay 1 waits a call before each
        // step: wait, 3, wait, 6.
        box.start(3, 1);
        frames = 0;
        while (box.isAnimating())
        {
            box.animate();
            frames++;
        }
        assertEquals("three characters every second frame", 4, frames);
    }

    @Test
    public void paintsTheShownTextInItsColourOnlyWhileVisible() throws Exception
    {
        MessageBox box = box('测', 4, 2, 10);
        box.setText("测测测测");
        box.setColor(255, 0, 0);
        Image hidden = Image.createImage(240, 320);
        box.paint(hidden.getGraphics());
        // Hidden, paint draws nothing; mutable images start white, which reddish does not count.
        assertEquals(0, reddish(hidden));
        box.show();
        Image shown = Image.createImage(240, 320);
        box.paint(shown.getGraphics());
        assertTrue(reddish(shown) > 0);
        box.start(1, 0);
        Image none = Image.createImage(240, 320);
        box.paint(none.getGraphics());
        // After start nothing is revealed yet, so the visible box still draws no character.
        assertEquals("nothing revealed yet", 0, reddish(none));
        box.hide();
    }

    private static int reddish(Image image)
    {
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            // Counts pixels strong in red and weak in green, so white and black are not counted.
            if ((pixels[i] >> 16 & 255) > 128 && (pixels[i] >> 8 & 255) < 128)
            {
                n++;
            }
        }
        return n;
    }
}
