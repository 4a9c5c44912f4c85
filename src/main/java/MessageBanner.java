/*
 * Shows one black strip with white centred text; show resets the state, update runs once per tick,
 * and paint draws from the same four-slot state. The visible strip size is its height divided by
 * state[0], so lowering the divisor from 4 to 1 slides it in and raising it back to 4 slides it
 * out.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Singleton holding a short banner message that slides in, stays for a
 * while and slides out again.
 */
public final class MessageBanner
{
    private static MessageBanner instance = null;
    // [0] slide divisor, [1] remaining ticks, [2] position type, [3] slide direction
    private int[] state = new int[4];
    private String text = null;
    private boolean paused;

    public static MessageBanner getInstance()
    {
        if (instance == null)
        {
            instance = new MessageBanner();
        }

        return instance;
    }

    public final void show(String text, int type, boolean ignored)
    {
        this.text = text;
        // With divisor 4 and 50 ticks, three updates bring the divisor to 1; it starts growing
        // again when 4 ticks remain and is back at 4 two ticks before the end.
        state[0] = 4;
        state[1] = 50;
        state[2] = type;
        state[3] = 0;
        paused = false;
    }

    public final void paint(Graphics g, Font font)
    {
        // The strip height is the font height plus 5 pixels of padding above and below the text.
        int height = font.getHeight() + 10;
        g.setFont(font);

        if (state[1] > 0)
        {
            g.setColor(0, 0, 0);

            // Type 0 rises from the bottom edge: for a 30 pixel strip its top is 7 pixels above
            // the bottom at divisor 4 and 30 pixels above at divisor 1.
            if (state[2] == 0)
            {
                g.fillRect(0, NumberUtil.screenHeight - height / state[0], NumberUtil.screenWidth, height);
                g.setColor(255, 255, 255);
                g.drawString(text, (NumberUtil.screenWidth - font.stringWidth(text)) / 2,
                             NumberUtil.screenHeight - height / state[0] + 5, 0);
                return;
            }

            // Type 2 grows from the vertical centre and shows its text only at full size.
            if (state[2] == 2)
            {
                g.fillRect(0, NumberUtil.screenHeight / 2 - height / state[0] / 2, NumberUtil.screenWidth, height / state[0]);
                g.setColor(255, 255, 255);

                if (state[0] == 1)
                {
                    g.drawString(text, (NumberUtil.screenWidth - font.stringWidth(text)) / 2,
                                 (NumberUtil.screenHeight - height) / 2 + 5, 0);
                }
            }
            else if (state[2] == 3)
            {
                // Type 3 is centred on y=0, so only its lower half is on screen.
                g.fillRect(0, 0 - height / state[0] / 2, NumberUtil.screenWidth, height / state[0]);
                g.setColor(255, 255, 255);

                if (state[0] == 1)
                {
                    g.drawString(text, (NumberUtil.screenWidth - font.stringWidth(text)) / 2,
                                 0 - font.getHeight() / 2, 0);
                }
            }
            else
            {
                // Any other type drops from the top edge, with the strip's bottom at height
                // divided by the divisor.
                g.fillRect(0, height / state[0] - height, NumberUtil.screenWidth, height);
                g.setColor(255, 255, 255);
                g.drawString(text, (NumberUtil.screenWidth - font.stringWidth(text)) / 2,
                             -height + (height / state[0]) + 5, 0);
            }
        }
    }

    public final void update()
    {
        if (state[1] > 0)
        {
            // Ticks count down only while not paused; show clears paused.
            if (!paused)
            {
                state[1]--;
            }

            if (state[1] == 4)
            {
                state[3] = 1;
            }

            if (state[3] == 0 && state[0] > 1)
            {
                state[0]--;
            }

            if (state[3] == 1 && state[0] < 4)
            {
                state[0]++;
            }
        }
    }
}
