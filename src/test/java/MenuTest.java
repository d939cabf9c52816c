/*
 * Drives the title and the menus through key presses. The tests cover how the main menu's cursor
 * wraps, the screen that each item opens and the key that leaves it, scrolling the help and about
 * texts to both ends, and a pause that keeps the help screen's scroll position. The last test
 * paints a TextBox directly to check that an empty text leaves no row.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private GameCanvas canvas;

    @Before
    public void launch() {
        canvas = GameDriver.launch();
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenu() {
        // DOWN then FIRE answers no at the sound prompt; LEFT then serves as the title's any key.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-9);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor(-4);
        // Once the title is left, its prompt image is set to null.
        assertNull(canvas.anyKeyImage);
    }

    @Test
    public void mainMenuWrapsBothWaysAndOpensEachItem() {
        GameDriver.toMainMenu(false);
        // UP on item 0 wraps to item 4, and the view's selected row follows the option index.
        GameDriver.press(GameDriver.UP);
        assertEquals(4, MenuScreen.optionIndex);
        assertEquals(4, GameCanvas.menuView.selectedRow);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, MenuScreen.optionIndex);
        assertEquals(0, GameCanvas.menuView.selectedRow);

        // Items 1 to 3 open the options (-10), help (-11) and about (-8) screens, which FIRE
        // leaves; item 4 opens the exit prompt (-7), which the right soft key leaves.
        int[] screens = {-10, -11, -8, -7};
        int[] backKeys = {GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE, GameDriver.RIGHT_SOFT};
        for (int item = 1; item <= 4; item++) {
            GameDriver.choose(item);
            GameDriver.waitFor(screens[item - 1]);
            GameDriver.press(backKeys[item - 1]);
            GameDriver.waitFor(-4);
        }
        GameDriver.choose(0);
        GameDriver.waitFor(-23);
        assertEquals(0, canvas.stageIndex);
    }

    @Test
    public void helpAndAboutScrollToTheirEndAndBack() {
        GameDriver.toMainMenu(false);
        int[] screens = {-11, -8};
        for (int i = 0; i < 2; i++) {
            GameDriver.choose(2 + i);
            GameDriver.waitFor(screens[i]);
            int range = canvas.textBox.getScrollRange();
            assertTrue(range > 0);
            // One press more than the range checks that scrolling stops at the last position.
            GameDriver.press(GameDriver.DOWN, range + 1);
            assertEquals(range, canvas.textBox.scrollPos);
            // At the end of the text the scroll bar's thumb sits at the bottom: viewLength minus
            // scrollLength.
            assertEquals(GameDriver.intField(canvas, "viewLength") - GameDriver.intField(canvas, "scrollLength"),
                    GameDriver.intField(canvas, "scrollY"));
            GameDriver.press(GameDriver.UP, range + 1);
            assertEquals(0, canvas.textBox.scrollPos);
            assertEquals(0, GameDriver.intField(canvas, "scrollY"));
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor(-4);
        }
    }

    @Test
    public void pauseKeepsTheScreenAndOnlyTheLeftSoftKeyResumesIt() {
        GameDriver.toMainMenu(false);
        GameDriver.choose(2);
        GameDriver.waitFor(-11);
        // Scrolling two rows first lets the resume check that the position was kept.
        GameDriver.press(GameDriver.DOWN, 2);
        // Hiding and showing the canvas, as an interruption would, leads to the pause state -16.
        canvas.hideNotify();
        canvas.showNotify();
        GameDriver.waitFor(-16);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Neither FIRE nor the right soft key leaves the pause.
        assertEquals(-16, GameCanvas.currentState);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(-11);
        assertEquals(2, canvas.textBox.scrollPos);
    }

    @Test
    public void anEmptyTextLeavesNoRowToPaint() {
        Graphics g = Image.createImage(320, 240).getGraphics();
        TextBox box = new TextBox();
        box.setText("");
        // Painting an empty text must not fail with either value of the flag.
        box.paint(g, 10, 0, 0xFFFFFF, 0, true, 0);
        box.setText(OptionList.exitConfirmText);
        // Emptying a text that had several rows must reset the row count to 0.
        box.setText("");
        assertEquals(0, box.totalRows);
        box.paint(g, 10, 0, 0xFFFFFF, 0, false, 0);
        box.paint(g, 10, 0, 0xFFFFFF, 0, true, 0);
    }
}
