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

    public final void init(int direction, int startX, int startY, int width, int height, int param5)
    {
        mode = 0;
        bars = (int[][])null;
        this.startX = startX;
        this.startY = startY;
        barHeight = height;

        switch (mode)
        {
            case 0:
                barCount = width / 24 + 1;
                barWidth = 24;
                bars = new int[barCount][1];
                height = barWidth + barCount;
                maxSteps = height;
                stepCount = 0;
                break;

            case 1:
                barCount = width / 24 + 1;
                barWidth = 24;
                bars = new int[barCount][1];
                height = barWidth;
                height--;
                maxSteps = height;
                stepCount = 0;
                break;
        }
    }

    public final void paint(Graphics g)
    {
        int i = 0;

        switch (mode)
        {
            case 0:
                for (i = 0; i < barCount; i++)
                {
                    g.setColor(0);	int x = startX;	int y = barWidth * i;	y += bars[i][0];	int w = barWidth - bars[i][0];
                    g.fillRect(x + y, startY, w, barHeight);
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
                    int i;

                    for (i = 0; i < barCount && i < stepCount; i++)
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
        bars = (int[][])null;
    }
}
