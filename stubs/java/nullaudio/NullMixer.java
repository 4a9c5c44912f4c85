/*
 * Stand-in for a sound card (see NullMixerProvider): hands out silent Clips and SourceDataLines.
 */
package nullaudio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Mixer that offers only SourceDataLine and Clip, building a new silent line for each request.
 */
public class NullMixer implements Mixer
{
    static final Mixer.Info INFO = new Mixer.Info("Null audio", "stubs", "Silent stand-in for a sound card", "1") {};
    static final NullMixer INSTANCE = new NullMixer();
    private static final Line.Info[] SOURCES = {
        new DataLine.Info(SourceDataLine.class, null), new DataLine.Info(Clip.class, null)};

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return SOURCES.clone(); }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0]; }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

    public boolean isLineSupported(Line.Info info)
    {
        return info.getLineClass() == SourceDataLine.class || info.getLineClass() == Clip.class;
    }

    public Line getLine(Line.Info info) throws LineUnavailableException
    {
        if (info.getLineClass() == SourceDataLine.class)
        {
            return new NullLine.Source();
        }
        if (info.getLineClass() == Clip.class)
        {
            return new NullLine.NullClip();
        }
        throw new IllegalArgumentException("unsupported line: " + info);
    }

    public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
    public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    /**
     * Open and close do nothing, isOpen always gives true and listeners are dropped, so no OPEN or
     * CLOSE events come, unlike a real Mixer.
     */
    public void open() { }
    public void close() { }
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
}
