/*
 * Runs the MIDlet's platform request for the stored URL on whatever thread runs it, and prints any
 * exception instead of passing it on.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Opens a fixed URL through the MIDlet's platform request.
 */
public final class UrlLauncher implements Runnable
{
	private String url;
	private MainPro midlet;

	public UrlLauncher(MainPro midlet)
	{
		this.url    = "http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID";
		this.midlet = midlet;
	}

	public final void run()
	{
		try
		{
			midlet.platformRequest(url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
