import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class PurchaseTest {

    private GameCanvas canvas;

    // A new player chooses a picture, leaves the song for the in-game menu and continues: below
    // level 6 that opens the purchase page.
    @Before
    public void launch() {
        canvas = GameDriver.launch();
        GameDriver.toMainMenu(false);
        GameDriver.toCarousel();
        GameDriver.playSong();
        canvas.hideNotify();
        canvas.showNotify();
        GameDriver.waitFor(-16);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(-13);
        GameDriver.choose(0);
        GameDriver.waitFor(-23);
        assertEquals(1, canvas.stageIndex);
        assertEquals(1, canvas.textBox.getPageCount());
    }

    @Test
    public void anUnpaidPurchaseShowsTheProgressAndNoReturnsToTheMainMenu() throws Exception {
        GameDriver.press(GameDriver.RIGHT);
        assertFalse(canvas.isTypeA);
        GameDriver.press(GameDriver.LEFT);
        assertTrue(canvas.isTypeA);
        buy(false);
        assertEquals(0, GameCanvas.level);
        assertEquals(3, canvas.stageIndex);
        assertEquals(OptionList.storyTexts[4] + 0 + OptionList.storyTexts[6] + "/n"
                + OptionList.storyTexts[5] + 6 + OptionList.storyTexts[6], GameDriver.field(canvas.textBox, "text"));
        assertEquals(0, savedLevel());

        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-4);
    }

    @Test
    public void eachPaidPurchaseOpensOneLevelAndTheSixthShowsTheFinalText() throws Exception {
        for (int level = 1; level <= 6; level++) {
            buy(true);
            assertEquals(level, GameCanvas.level);
            assertEquals(level, savedLevel());
        }
        assertEquals(2, canvas.stageIndex);
        assertEquals(OptionList.storyTexts[2], GameDriver.field(canvas.textBox, "text"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-4);
    }

    // Says yes to the offer and waits out the processing bar; paid marks the purchase as paid
    // while the bar runs, as the billing service of a phone would.
    private void buy(boolean paid) {
        GameDriver.press(GameDriver.FIRE);
        assertTrue(canvas.busy);
        if (paid) GameCanvas.promoted = true;
        while (canvas.busy) GameDriver.waitFrame();
    }

    private static int savedLevel() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(GameDriver.record(2))).readInt();
    }
}
