/*
 * Two checks: the app's first screen hands off to a GameCanvas whose frame counter advances from
 * the logo state to the main menu with sound track 0 playing, and a SoundPlayer whose load failed
 * retries when the same index is played again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
    @Test
    public void menuScreenHandsOnToTheRunningGameCanvas() throws Exception
    {
        Phone.start();
        assertEquals("MenuScreen", Phone.current().getClass().getName());
        Phone.type("5");
        Phone.waitFor("GameCanvas", () -> Phone.current().getClass().getName().equals("GameCanvas"));
        Phone.waitFor("logo screen", () -> Phone.state() == 1);
        int frame = Phone.getInt(Phone.canvas(), "frame");
        Phone.waitFor("frames advancing", () -> Phone.getInt(Phone.canvas(), "frame") != frame);
        Phone.type("5");
        Phone.waitFor("main menu", () -> Phone.state() == 2);
        Class<?> sound = Phone.gameClass("SoundPlayer");
        Phone.waitFor("menu music playing", () -> (Boolean) Phone.get(sound, "playing"));
        assertEquals(0, Phone.getInt(sound.getField("instance").get(null), "currentIndex"));
        Phone.assertCleanLog();
    }

    @Test
    public void aSoundThatFailedToLoadLoadsWhenPlayedAgain() throws Exception
    {
        SoundPlayer sound = new SoundPlayer();
        String[] files = (String[]) Phone.get(sound, "soundFiles");
        // Pointing slot 1 at a file that does not exist makes the first play fail to load;
        // restoring the name before the second play shows the failure is not kept.
        files[1] = "/missing.wav";
        sound.play(1, false, false);
        files[1] = "/walk.wav";
        sound.play(1, false, false);
        assertNotNull("the sound is loaded anew", Phone.get(Phone.get(sound, "player"), "clip"));
        sound.stopPlayback();
    }
}
