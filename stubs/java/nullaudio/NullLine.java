/*
 * Stand-in for a sound card (see NullMixerProvider): lines that take audio and drop it,
 * keeping the pace of real playback so that positions, blocking writes and STOP events come on time.
 */
package nullaudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Base for the silent lines: it holds the format, buffer size and open/running flags, sends events
 * to listeners, and works out the play position from wall-clock time since start rather than from
 * any played audio.
 */
abstract class NullLine implements DataLine
{
    private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
    protected AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    protected int bufferBytes;
    protected boolean open;
    protected volatile boolean running;
    /** frames played before the current run, and when the current run began */
    protected long playedFrames;
    protected long runStart;

    protected void event(LineEvent.Type type)
    {
        LineEvent e = new LineEvent(this, type, getLongFramePosition());
        for (LineListener l : listeners)
        {
            l.update(e);
        }
    }

    protected long framesSince(long millis)
    {
        return (long) ((System.currentTimeMillis() - millis) * format.getFrameRate() / 1000);
    }

    protected void opened(AudioFormat format, int bufferBytes)
    {
        this.format = format;
        this.bufferBytes = bufferBytes > 0 ? bufferBytes : (int) format.getFrameRate() / 2 * format.getFrameSize();
        open = true;
        event(LineEvent.Type.OPEN);
    }

    public void open() throws LineUnavailableException { opened(format, 0); }

    public synchronized void start()
    {
        if (!running)
        {
            runStart = System.currentTimeMillis();
            running = true;
            event(LineEvent.Type.START);
        }
    }

    public synchronized void stop()
    {
        if (running)
        {
            playedFrames = getLongFramePosition();
            running = false;
            event(LineEvent.Type.STOP);
        }
    }

    public void close()
    {
        stop();
        if (open)
        {
            open = false;
            event(LineEvent.Type.CLOSE);
        }
    }

    public boolean isOpen() { return open; }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return bufferBytes; }
    public int getFramePosition() { return (int) getLongFramePosition(); }
    public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1000000L / format.getFrameRate()); }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    /**
     * Returns at once, whereas a real SourceDataLine's drain blocks until the queued data has
     * played, so callers that wait on drain get no pause here.
     */
    public void drain() { }
    public void flush() { }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    public void addLineListener(LineListener listener) { listeners.add(listener); }
    public void removeLineListener(LineListener listener) { listeners.remove(listener); }

    /** A streaming line: write() blocks while more than a buffer lies ahead of the play position. */
    static final class Source extends NullLine implements SourceDataLine
    {
        private long writtenFrames;

        public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        public void open(AudioFormat format, int bufferSize) { opened(format, bufferSize); }
        public void open(AudioFormat format) { opened(format, 0); }

        public long getLongFramePosition()
        {
            return running ? Math.min(writtenFrames, playedFrames + framesSince(runStart)) : playedFrames;
        }

        public int available()
        {
            long ahead = (writtenFrames - getLongFramePosition()) * format.getFrameSize();
            return (int) Math.max(0, bufferBytes - ahead);
        }

        public int write(byte[] b, int off, int len)
        {
            // Integer division drops a partial frame without complaint, where a real
            // SourceDataLine throws IllegalArgumentException when len is not a whole number of
            // frames.
            writtenFrames += len / format.getFrameSize();
            while (open && running && available() == 0)
            {
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return len;
        }

        public void flush() { writtenFrames = getLongFramePosition(); }
    }

    /** A loaded sound: plays for its length, then stops by itself. */
    static final class NullClip extends NullLine implements Clip
    {
        private long frames;
        private Thread timer;

        public Line.Info getLineInfo() { return new DataLine.Info(Clip.class, format); }

        public void open(AudioFormat format, byte[] data, int offset, int bufferSize)
        {
            frames = bufferSize / format.getFrameSize();
            opened(format, bufferSize);
        }

        public void open(AudioInputStream stream) throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = stream.read(buf)) > 0; )
            {
                out.write(buf, 0, n);
            }
            open(stream.getFormat(), out.toByteArray(), 0, out.size());
        }

        public int available() { return 0; }
        public int getFrameLength() { return (int) frames; }
        public long getMicrosecondLength() { return (long) (frames * 1000000L / format.getFrameRate()); }
        public void setFramePosition(int frame) { playedFrames = frame; }
        public void setMicrosecondPosition(long micros) { playedFrames = (long) (micros * format.getFrameRate() / 1000000L); }
        public void setLoopPoints(int start, int end) { }
        /**
         * Loop points and count are ignored: the clip plays once from its position and stops,
         * unlike a real Clip, which repeats count more times, or endlessly for LOOP_CONTINUOUSLY.
         */
        public void loop(int count) { start(); }

        public long getLongFramePosition()
        {
            return Math.min(frames, running ? playedFrames + framesSince(runStart) : playedFrames);
        }

        public synchronized void start()
        {
            if (running)
            {
                return;
            }
            if (playedFrames >= frames)
            {
                playedFrames = 0;
            }
            super.start();
            final long millis = (long) ((frames - playedFrames) * 1000 / format.getFrameRate());
            timer = new Thread("null clip")
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(millis);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    synchronized (NullClip.this)
                    {
                        if (timer == this)
                        {
                            NullClip.super.stop();
                        }
                    }
                }
            };
            timer.setDaemon(true);
            timer.start();
        }

        public synchronized void stop()
        {
            timer = null;
            super.stop();
        }
    }
}
