/*
 * Stand-in for a sound card: a Java Sound mixer that plays into nothing, in real time.
 * MicroEmulator's MMAPI players (Clip for WAV, the JDK synthesizer's SourceDataLine for MIDI)
 * need an audio line; this machine has none. Not part of the game.
 */
package nullaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider
{
    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {NullMixer.INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        if (info != null && info != NullMixer.INFO)
        {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return NullMixer.INSTANCE;
    }
}
