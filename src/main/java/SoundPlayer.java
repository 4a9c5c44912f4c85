/*
 * Plays one sound at a time through a single MMAPI Player. play loads the sound unless the same
 * index is already loaded, then starts it, with separate mute flags for music and effects. The
 * listener restarts looping sounds at end of media, and stopPlayback releases the player and
 * resets the index.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
	private Player player;
	public static boolean musicMuted = false;
	public static boolean effectsMuted = false;
	private boolean looping = false;
	private int currentIndex = -1;
	public static boolean playing = false;
	public static SoundPlayer instance;

	private String[] mimeTypes = new String[] {"audio/midi", "audio/x-wav"};

	/**
	 * Gives each soundFiles entry its MIME type: 0 for the MIDI files and 1 for the WAV files.
	 */
	private int[] mimeIndexes = new int[] {0, 1, 1, 1, 1, 0};

	private String[] soundFiles = new String[] {
		"/back.mid", "/walk.wav", "/jump.wav",
		"/drop.wav", "/kp.wav", "/bom.mid"
	};

	public static void createInstance()
	{
		instance = new SoundPlayer();
	}

	public final void setMusicMuted(boolean muted)
	{
		musicMuted = muted;

		// Stops the one shared player, whichever sound it holds.
		if (musicMuted)
		{
			stopPlayback();
		}
	}

	public static void setEffectsMuted(boolean muted)
	{
		effectsMuted = muted;
	}

	private void loadSound(int index, boolean looping)
	{
		// Reloads only for a different index or after the player was released; replaying the
		// current sound reuses the existing player.
		if (currentIndex != index || player == null)
		{
			stopPlayback();
			currentIndex = index;

			String file = soundFiles[index];
			InputStream stream = null;

			try
			{
				stream = getClass().getResourceAsStream(file);
				player = Manager.createPlayer(stream, mimeTypes[mimeIndexes[index]]);
				this.looping = looping;
				player.addPlayerListener(this);
				// Realize and prefetch leave the player PREFETCHED, and the stream is closed only
				// after that.
				player.realize();
				player.prefetch();
				stream.close();
				System.gc();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On failure the player is released and currentIndex is reset to -1.
				stopPlayback();

				try
				{
					stream.close();
				}
				catch (Exception closing)
				{
				}
			}
		}
		else
		{
			System.out.println(" Audio.getState()=" + player.getState()
							   + " Player.STARTED=" + Player.STARTED
							   + " Player.PREFETCHED=" + Player.PREFETCHED
							   + " Player.UNREALIZED=" + Player.UNREALIZED
							   + " Player.REALIZED=" + Player.REALIZED);
		}
	}

	private void startPlayback()
	{
		if (currentIndex != -1)
		{
			try
			{
				player.start();

				playing = true;
			}
			catch (Exception e)
			{
				playing = false;

				e.printStackTrace();
			}
		}
		else
		{
			playing = false;
		}
	}

	public final void play(int index, boolean looping, boolean effect)
	{
		// Music and effects share the one player, so starting either one replaces the other.
		if (!effect && !musicMuted)
		{
			loadSound(index, looping);
			currentIndex = index;
			this.looping = looping;
			startPlayback();
		}

		if (effect && !effectsMuted)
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
			// On END_OF_MEDIA a looping sound is started again; otherwise playing is cleared.
			if (event == PlayerListener.END_OF_MEDIA)
			{
				startPlayback();
			}
		}
		else if (event == PlayerListener.END_OF_MEDIA)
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

				// Steps down the MMAPI states in order: stop leaves PREFETCHED, deallocate leaves
				// REALIZED, and close ends it, so each check sees the state the previous step
				// left.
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

				// This reset runs only if teardown threw nothing, while playing is cleared either
				// way.
				player = null;
				currentIndex = -1;
				looping = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		playing = false;
	}
}
