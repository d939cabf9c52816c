/*
 * Checks the exit confirmation in state -7: the right soft key goes back to the main menu, while
 * FIRE shows the exiting text, starts the timer counting down from below 19 and ends with the
 * MIDlet destroyed and the frame loop stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void backReturnsToTheMenuAndConfirmCountsDownAndDestroysTheMidlet() {
        GameCanvas canvas = GameDriver.launch();
        GameDriver.toMainMenu(false);
        GameDriver.choose(4);
        GameDriver.waitFor(-7);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(-4);

        GameDriver.choose(4);
        GameDriver.waitFor(-7);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(OptionList.exitingText, GameDriver.field(canvas.textBox, "text"));
        assertTrue(GameCanvas.timer < 19);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds; a null context means the host has destroyed the MIDlet.
        while (MIDletBridge.getMIDletContext(GameDriver.main) != null && System.currentTimeMillis() < deadline) {
            GameDriver.sleep(10);
        }
        assertNull(MIDletBridge.getMIDletContext(GameDriver.main));
        assertFalse(canvas.running);
        assertEquals(0, GameCanvas.timer);
    }
}
