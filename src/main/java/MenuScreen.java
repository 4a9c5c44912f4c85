import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * First screen of the MIDlet: a prompt that hands on to the game on the confirm key.
 */
public final class MenuScreen extends Canvas
{
    private MainPro midlet;
    private String prompt = "按5键开始";

    public MenuScreen(MainPro midlet, GameCanvas gameView)
    {
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString(prompt, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected final void keyPressed(int keyCode)
    {
        if (keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE)
        {
            midlet.startGame();
        }
    }
}
