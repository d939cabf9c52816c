/*
 * Checks the music around the sound prompt: a yes loops track 0 on the title at level 40, a no
 * leaves no player started, and a screen that stops the music hands it back to the menu, which
 * starts it again.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundTest {

    private GameCanvas canvas;

    @Before
    public void launch() {
        canvas = GameDriver.launch();
    }

    @Test
    public void yesAtThePromptLoopsTrackZeroOnTheTitle() {
        GameDriver.press(GameDriver.FIRE);
        // One more frame after state -9 lets the player reach STARTED.
        GameDriver.waitFor(-9);
        GameDriver.waitFrame();
        assertTrue(canvas.soundEnabled);
        Player player = GameCanvas.soundPlayer.player;
        assertEquals(Player.STARTED, player.getState());
        assertEquals(0, GameDriver.intField(GameCanvas.soundPlayer, "track"));
        // A loop count of -1 means endless looping in the media API.
        assertEquals(-1, GameDriver.intField(player, "iLoopCount"));
        assertEquals(40, GameCanvas.soundPlayer.level);
    }

    @Test
    public void noAtThePromptLeavesNothingPlaying() {
        GameDriver.toMainMenu(false);
        assertFalse(canvas.soundEnabled);
        Player player = GameCanvas.soundPlayer.player;
        // With sound off, the player may never have been created.
        assertTrue(player == null || player.getState() != Player.STARTED);
    }

    @Test
    public void aScreenThatStopsTheMusicStopsItAndTheMenuStartsItAgain() {
        GameDriver.toMainMenu(true);
        Player player = GameCanvas.soundPlayer.player;
        assertEquals(Player.STARTED, player.getState());
        GameDriver.choose(2);
        GameDriver.waitFor(-11);
        GameDriver.waitFrame();
        // A stopped media Player falls back to PREFETCHED.
        assertEquals(Player.PREFETCHED, player.getState());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-4);
        GameDriver.waitFrame();
        // Read again from soundPlayer rather than through the local player.
        assertEquals(Player.STARTED, GameCanvas.soundPlayer.player.getState());
    }
}
