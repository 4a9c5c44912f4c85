import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codes typed in play: *#79# clears the level, *#77# plays the recorded path. */
public class CodesTest
{
    @Test
    public void codesClearOrAutoPlayTheLevel() throws Exception
    {
        Phone.toMainMenu();
        Object game = Phone.newGame();
        // This clears the level without a move.
        Phone.type("*#79#");
        Phone.waitFor("level cleared", () -> Phone.getInt(game, "phase") == 8);
        Phone.playOn();
        assertEquals(2, Phone.getInt(game, "level"));

        // *#77# at once: the recorded path clears the level by itself
        Phone.type("*#77#");
        // The flag is set as soon as the code is typed.
        assertEquals(true, Phone.get(game, "autoPlaying"));
        Phone.waitFor("level cleared by the path", () -> Phone.getInt(game, "phase") == 8);
        assertEquals(29, Phone.player()[3]);
        Phone.playOn();
        assertEquals(3, Phone.getInt(game, "level"));

        // once play has begun it refuses with a banner
        Phone.type("6");
        Phone.type("5");
        Phone.waitStill();
        Phone.type("*#77#");
        assertEquals("亲，游戏已开始，不能自动寻路", Phone.banner());
        assertEquals(false, Phone.get(game, "autoPlaying"));
        Phone.assertCleanLog();
    }
}
