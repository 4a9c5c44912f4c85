/**
 * GameCanvas.initGame() creates one and drops it; it holds nothing.
 */
public final class Splash
{
}
