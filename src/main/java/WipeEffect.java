/*
 * Covers a rectangle with 24 pixel black columns whose left edges move right one pixel per step,
 * each column starting one step after the one to its left. init sets the geometry, step advances
 * the columns, paint draws the current state, and isFinished reports when the last column is gone.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Singleton that draws a column wipe transition: black columns that
 * shrink one after another until the screen is uncovered.
 */
public final class WipeEffect
{
    private int mode;
    private int[][] bars;
    private int startX;
    private int startY;
    private int barWidth;
    private int barHeight;
    private int maxSteps;
    private int stepCount;
    private int barCount;

    private static WipeEffect instance = null;

    public static WipeEffect getInstance()
    {
        if (instance == null)
        {
            instance = new WipeEffect();
        }

        return instance;
    }

    public final void init(int direction, int startX, int startY, int width, int height, int columnWidth)
    {
        mode = 0;
        bars = null;
        this.startX = startX;
        this.startY = startY;
        barHeight = height;

        switch (mode)
        {
            case 0:
                // The extra column covers any remainder: a width of 240 gives 11 columns.
                barCount = width / 24 + 1;
                barWidth = 24;
                bars = new int[barCount][1];
                // The last column starts shrinking at step barCount and needs 24 steps, so 11
                // columns finish after 35 steps.
                maxSteps = barWidth + barCount;
                stepCount = 0;
                break;

            case 1:
                barCount = width / 24 + 1;
                barWidth = 24;
                bars = new int[barCount][1];
                maxSteps = barWidth - 1;
                stepCount = 0;
                break;
        }
    }

    public final void paint(Graphics g)
    {
        switch (mode)
        {
            case 0:
                for (int i = 0; i < barCount; i++)
                {
                    g.setColor(0);
                    // bars[i][0] is the column's offset; at 24 its width is 0 and nothing is
                    // drawn.
                    g.fillRect(startX + barWidth * i + bars[i][0], startY, barWidth - bars[i][0], barHeight);
                }

                break;
        }
    }

    public final void step()
    {
        switch (mode)
        {
            case 0:
                if (stepCount < maxSteps)
                {
                    // Column i moves only once stepCount exceeds i, which staggers the starts.
                    for (int i = 0; i < barCount && i < stepCount; i++)
                    {
                        if (bars[i][0] < barWidth)
                        {
                            bars[i][0]++;
                        }
                    }

                    stepCount++;
                }

                break;
        }
    }

    public final boolean isFinished()
    {
        switch (mode)
        {
            case 0:
                return stepCount >= maxSteps;
        }

        return false;
    }

    public final void clear()
    {
        // After clear, init must run again before paint or step, because both index bars.
        bars = null;
    }
}
