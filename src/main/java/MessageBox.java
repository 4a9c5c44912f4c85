/*
 * Wraps text to the box's width, breaking also at '&', and shows the lines that fit its height as
 * a page, moved by page or by line. Lines are laid out once in setText, while the page size
 * follows the height on each call. After start, one animate call a frame while isAnimating holds
 * reveals the page, and paint draws only what has been reached.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text box: wraps its text to the box's width ('&' starts a new line),
 * shows the lines that fit its height as a page, pages and scrolls through
 * them, and can reveal a page a few characters at a time.
 */
public final class MessageBox
{
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean visible;
    private int color = 0xFFFFFF;
    private int x, y, width, height;
    // the most lines the box keeps
    private int maxLines;
    private String text = "";
    private String[] lines = new String[0];
    private int top;
    // reveal: characters shown of the page, characters a step, frames between steps
    private boolean revealing;
    private int shown, step, delay, wait;

    public final void show()
    {
        visible = true;
    }

    public final void hide()
    {
        visible = false;
    }

    public final void setColor(int r, int g, int b)
    {
        // Packs the channels as 0xRRGGBB, so (255, 0, 0) gives 0xFF0000.
        color = (r << 16) | (g << 8) | b;
    }

    public final void setBounds(int x, int y, int width, int height, int maxLines)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maxLines = maxLines;
    }

    public final void setText(String text)
    {
        this.text = text;
        layoutText();
    }

    private void layoutText()
    {
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        // Greedy wrap; once maxLines lines are made, the rest of the text is dropped.
        for (int i = 0; i < text.length() && out.size() < maxLines; i++)
        {
            char c = text.charAt(i);
            if (c == '&')
            {
                out.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // The non-empty check lets a character wider than the box sit alone on a line instead
            // of pushing out an empty one.
            if (line.length() > 0 && font.stringWidth(line.toString() + c) > width)
            {
                out.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        // Keeps the unfinished last line, so text ending "九&十" gives 九 and then 十 as lines.
        if (line.length() > 0 && out.size() < maxLines)
        {
            out.addElement(line.toString());
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        top = 0;
        shown = 0;
    }

    private int linesPerPage()
    {
        return Math.max(1, height / font.getHeight());
    }

    private int pageChars()
    {
        int n = 0;
        // Character count of the page, the end the reveal runs to; two lines of three characters
        // give 6.
        for (int i = top; i < lines.length && i < top + linesPerPage(); i++)
        {
            n += lines[i].length();
        }
        return n;
    }

    /** Begins revealing the page, step characters at a time, delay frames between steps. */
    public final void start(int step, int delay)
    {
        this.step = step;
        this.delay = delay;
        revealing = true;
        shown = 0;
        wait = 0;
    }

    public final boolean isAnimating()
    {
        return revealing && shown < pageChars();
    }

    public final void animate()
    {
        // With delay d, d calls only count before each step: step 3 with delay 1 over six
        // characters takes 4 calls.
        if (wait < delay)
        {
            wait++;
            return;
        }
        wait = 0;
        shown += step;
    }

    public final boolean hasNext()
    {
        // With 5 lines and 2 a page, top 0 and top 2 have a next page, but top 4 does not.
        return top + linesPerPage() < lines.length;
    }

    public final boolean hasPrev()
    {
        return top > 0;
    }

    public final void nextPage()
    {
        if (hasNext())
        {
            top += linesPerPage();
            // A new page reveals from nothing; scrolling does not restart the reveal.
            shown = 0;
            wait = 0;
        }
    }

    public final void scrollDown()
    {
        if (hasNext())
        {
            top++;
        }
    }

    public final void scrollUp()
    {
        if (hasPrev())
        {
            top--;
        }
    }

    public final void reset()
    {
        visible = false;
        revealing = false;
        text = "";
        lines = new String[0];
        top = 0;
    }

    public final void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        // While revealing, the first shown characters are drawn across the page's lines, cutting
        // the last one: 4 over 一二三 and 四五六 draws 一二三 and 四.
        int left = revealing ? shown : Integer.MAX_VALUE;
        for (int i = top; i < lines.length && i < top + linesPerPage() && left > 0; i++)
        {
            String s = lines[i].length() > left ? lines[i].substring(0, left) : lines[i];
            left -= s.length();
            g.drawString(s, x, y + (i - top) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
