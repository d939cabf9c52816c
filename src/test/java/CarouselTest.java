/*
 * Checks the way from the main menu to the picture carousel. A new player first pages through the
 * story in state -23 and then reaches the carousel in state -15. The carousel's ten pictures turn
 * one slot per key and wrap at both ends, and the pictures are released on the way back to the
 * main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class CarouselTest {

    private GameCanvas canvas;

    @Before
    public void launch() {
        canvas = GameDriver.launch();
        GameDriver.toMainMenu(false);
    }

    @Test
    public void storyPagesLeadANewPlayerToTheCarousel() {
        GameDriver.choose(0);
        GameDriver.waitFor(-23);
        // stageIndex 0 is the story text, which spans more than one page; cursor follows the page
        // shown.
        assertEquals(0, canvas.stageIndex);
        int pages = canvas.textBox.getPageCount();
        assertTrue(pages > 1);
        for (int page = 0; page < pages - 1; page++) {
            assertEquals(page, canvas.cursor);
            // Each FIRE but the last turns one page and stays in state -23; the last one opens the
            // carousel.
            GameDriver.press(GameDriver.FIRE);
            assertEquals(-23, GameCanvas.currentState);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-15);
    }

    @Test
    public void carouselLoadsTenPicturesTurnsBothWaysAndGoesBack() {
        GameDriver.toCarousel();
        Image[] pictures = (Image[]) GameDriver.field(canvas, "carouselImages");
        for (int i = 0; i < 10; i++) assertNotNull(pictures[i]);
        int[] slots = (int[]) GameDriver.field(canvas, "carouselSlots");
        // Slot 2 is the centre and shows picture 0 first.
        assertEquals(0, slots[2]);

        // Indices wrap modulo ten: one turn left from 0 puts 9 in the centre and 8 beside it; two
        // turns right then give 9, 0, 1.
        turn(GameDriver.LEFT);
        assertEquals(9, slots[2]);
        assertEquals(8, slots[1]);
        turn(GameDriver.RIGHT);
        turn(GameDriver.RIGHT);
        assertEquals(1, slots[2]);
        assertEquals(2, slots[3]);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Going back to the main menu sets the picture array to null.
        GameDriver.waitFor(-4);
        assertNull(GameDriver.field(canvas, "carouselImages"));
    }

    private void turn(int key) {
        GameDriver.press(key);
        // The slots are read only once the scroll that a key starts has ended, with both flags
        // false.
        while (((Boolean) GameDriver.field(canvas, "scrollLeft")).booleanValue()
                || ((Boolean) GameDriver.field(canvas, "scrollRight")).booleanValue()) {
            GameDriver.waitFrame();
        }
    }
}
