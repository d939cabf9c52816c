/*
 * Checks what the game saves. The options screen's volume is stored as the first byte of record 1
 * and comes back after a restart, and a volume of 0 keeps the sound off. A chosen picture saves
 * progress, so that the next start offers the purchase page instead of the story. Each test starts
 * from an empty record store, with yes answered at the sound prompt.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {

    private GameCanvas canvas;

    @Before
    public void launch() {
        canvas = GameDriver.launch();
        GameDriver.toMainMenu(true);
    }

    @Test
    public void optionsStepTheVolumeAndTheSwitchAndTheVolumeComesBackOnTheNextStart() throws Exception {
        GameDriver.choose(1);
        GameDriver.waitFor(-10);
        // The volume moves in steps of 2 between 0 and 10: four presses from 4 give 6, 8, 10 and
        // then 10 again.
        GameDriver.press(GameDriver.RIGHT, 4);
        assertEquals(10, canvas.editedVolume);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(8, canvas.editedVolume);
        // DOWN moves to the sound switch; the edits leave the volume at 4 until FIRE commits them.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertFalse(canvas.editedSoundOn);
        assertEquals(4, canvas.volume);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-4);
        assertEquals(8, canvas.volume);
        assertFalse(canvas.soundEnabled);
        assertEquals(8, GameDriver.record(1)[0]);
        // The player's level is the volume times ten: 8 × 10 = 80.
        assertEquals(80, GameCanvas.soundPlayer.level);

        canvas = GameDriver.restart();
        assertEquals(8, canvas.volume);
        // The volume comes back from the record after a restart, but the switch is on again.
        assertTrue(canvas.soundEnabled);
    }

    @Test
    public void aVolumeOfZeroTurnsTheSoundOffWhateverTheSwitchSays() throws Exception {
        GameDriver.choose(1);
        GameDriver.waitFor(-10);
        // Three presses from 4 give 2, 0 and 0, while the switch stays on.
        GameDriver.press(GameDriver.LEFT, 3);
        assertEquals(0, canvas.editedVolume);
        assertTrue(canvas.editedSoundOn);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-4);
        assertFalse(canvas.soundEnabled);
        assertEquals(0, GameDriver.record(1)[0]);

        canvas = GameDriver.restart();
        assertFalse(canvas.soundEnabled);
        // Even a yes at the sound prompt leaves the sound off while the saved volume is 0.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-9);
        assertFalse(canvas.soundEnabled);
    }

    @Test
    public void aChosenPictureIsSavedAndTheNextStartOffersThePurchasePage() {
        GameDriver.toCarousel();
        // Choosing a picture saves progress, so after a restart hasProgress is set.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-5);

        canvas = GameDriver.restart();
        assertTrue(canvas.hasProgress);
        GameDriver.toMainMenu(false);
        GameDriver.choose(0);
        GameDriver.waitFor(-23);
        // stageIndex 1 is the offer after the free song, shown here in place of the story.
        assertEquals(1, canvas.stageIndex);
    }
}
