/*
 * Launches the game and, half a second on, checks that it rests in state -14 with its images and
 * menu label loaded and volume 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void theGamePassesLogoAndLoadingAndRestsOnTheSoundPrompt() {
        GameCanvas canvas = GameDriver.launch();
        GameDriver.sleep(500);
        assertEquals(-14, GameCanvas.currentState);
        assertNotNull(canvas.soundOpenImage);
        assertNotNull(canvas.menuLabel);
        assertNotNull(canvas.backgroundImage);
        assertNotNull(canvas.loadingImage);
        assertEquals(4, canvas.volume);
    }
}
