import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
	private Player player;
	public static boolean effectsMuted = false;
	public static boolean musicMuted = false;
	private boolean looping = false;
	private int currentIndex = -1;
	public static boolean playing;
	public static SoundPlayer instance;

	private String[] mimeTypes = new String[] {"audio/midi", "audio/x-wav"};

	private int[] mimeIndexes = new int[] {0, 1, 1, 1, 1, 0};

	private String[] soundFiles = new String[] {
		"/back.mid", "/walk.wav", "/jump.wav",
		"/drop.wav", "/kp.wav", "/bom.mid"
	};

	static
	{
		playing = false;
	}

	public SoundPlayer()
	{
		// field initialisations above
	}

	public static void createInstance()
	{
		instance = new SoundPlayer();
	}

	public final void setEffectsMuted(boolean muted)
	{
		effectsMuted = muted;

		if (effectsMuted)
		{
			stopPlayback();
		}
	}

	public static void setMusicMuted(boolean muted)
	{
		musicMuted = muted;
	}

	private void loadSound(int index, boolean looping)
	{
		if (currentIndex != index || player == null)
		{
			stopPlayback();
			currentIndex = index;

			String file = soundFiles[index];
			InputStream stream = null;

			try
			{
				stream =
					((Object)this).getClass().getResourceAsStream(file);
				player = Manager.createPlayer(stream, mimeTypes[mimeIndexes[index]]);
				this.looping = looping;
				player.addPlayerListener(this);
				player.realize();
				player.prefetch();
				stream.close();
				System.gc();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				stopPlayback();

				try
				{
					stream.close();
				}
				catch (Exception closing)
				{
				}

				if (playing)
				{
					playing = false;
				}
			}
		}
		else
		{
			System.out.println(new StringBuffer(" Audio.getState()=")
									 .append(player.getState()).toString()
									 .concat(new StringBuffer(" Player.STARTED=")
												.append(Player.STARTED).toString())
									 .concat(new StringBuffer(" Player.PREFETCHED=")
												.append(Player.PREFETCHED).toString())
									 .concat(new StringBuffer(" Player.UNREALIZED=")
												.append(Player.UNREALIZED).toString())
									 .concat(new StringBuffer(" Player.REALIZED=")
												.append(Player.REALIZED).toString()));
		}
	}

	private void startPlayback()
	{
		if (currentIndex != -1)
		{
			try
			{
				player.start();

				if (!playing)
				{
					playing = true;
				}
			}
			catch (Exception e)
			{
				if (playing)
				{
					playing = false;
				}

				e.printStackTrace();
			}
		}
		else if (playing)
		{
			playing = false;
		}
	}

	public final void play(int index, boolean looping, boolean music)
	{
		if (!music && !effectsMuted)
		{
			loadSound(index, looping);
			currentIndex = index;
			this.looping = looping;
			startPlayback();
		}

		if (music && !musicMuted)
		{
			loadSound(index, looping);
			currentIndex = index;
			this.looping = looping;
			startPlayback();
		}
	}

	public final void playerUpdate(Player source, String event, Object data)
	{
		if (looping)
		{
			if (event == PlayerListener.END_OF_MEDIA)
			{
				startPlayback();
			}
		}
		else if (event == PlayerListener.END_OF_MEDIA && playing)
		{
			playing = false;
		}
	}

	public final void stopPlayback()
	{
		if (player != null)
		{
			try
			{
				if (looping)
				{
					player.removePlayerListener(this);
				}

				if (player.getState() == Player.STARTED)
				{
					player.stop();
				}

				if (player.getState() == Player.PREFETCHED)
				{
					player.deallocate();
				}

				if (player.getState() == Player.REALIZED ||
						player.getState() == Player.UNREALIZED)
				{
					player.close();
				}

				player = null;
				currentIndex = -1;
				looping = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (playing)
		{
			playing = false;
		}
	}
}
