/*
 * MIDlet that shows the menu screen until startGame runs and then switches to the game canvas; the
 * started flag sends later resume, pause and destroy calls to the game canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPro extends MIDlet
{
    private GameCanvas gameView;
    private MenuScreen menuView;
    public boolean started = false;

    public MainPro()
    {
        gameView = new GameCanvas(this);
        menuView = new MenuScreen(this, gameView);
        
    }
 
    public void startApp()
    {
        // On a resume after startGame, the canvas is shown again and its thread is restarted.
        if (!started)
        {
            Display.getDisplay(this).setCurrent(menuView);
        }
        else
        {
        	Display.getDisplay(this).setCurrent(gameView);
        	gameView.startThread();
        }
    }

    public final void startGame()
    {
        gameView.initGame();    //初始化GameCanvas类
        gameView.startThread(); //启动主线程
        started = true;
        
        //将显示切换到游戏界面
        Display.getDisplay(this).setCurrent(gameView);
        
        // The menu reference is dropped here; startApp no longer reads it because started is now
        // true.
        menuView = null;
    }

    public void pauseApp()
    {
        if (started)
        {
            gameView.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        if (started)
        {
            gameView.exit();
        }
    }
    
    
}
