/*
 * Plays songs as a player with all six levels open. The tests check the three-way difficulty
 * choice, that continuing from the in-game menu starts a different song with the same sprite
 * array, and how a chart's steps become the rows of the scene's note table: which steps count at
 * each difficulty, each row's due time, and the links that form chains.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FullGameTest {

    /**
     * Milliseconds per chart step for each of the eight songs, indexed by the scene's songIndex.
     */
    private static final int[] STEP_MILLIS = {300, 250, 234, 125, 250, 200, 166, 200};

    private GameCanvas canvas;

    // A player with all six levels open, on the carousel with its pictures loaded.
    @Before
    public void launch() {
        canvas = GameDriver.launch();
        // Set before the menus, so that toCarousel skips the story pages.
        GameCanvas.level = 6;
        GameDriver.toMainMenu(false);
        GameDriver.toCarousel();
    }

    @Test
    public void upAndDownChooseAmongTheThreeDifficulties() {
        // The middle difficulty is chosen first; UP from 0 wraps to 2 and DOWN from 2 wraps to 0.
        assertEquals(1, canvas.selectedIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, canvas.selectedIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(2, canvas.selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, canvas.selectedIndex);
    }

    @Test
    public void songsComeAtRandomAndContinueStartsOverWithTheSameSprites() {
        GameDriver.playSong();
        Sprite[] sprites = GameCanvas.scene.sprites;
        for (int round = 0; round < 3; round++) {
            int song = canvas.lastSong;
            // lastSong counts from 0 and its chart file from 1, so song 2 reads mid3.ini; the
            // bytes are compared as decimal digits.
            assertEquals(canvas.loadText("mid" + (song + 1), 1, ".ini"), digits(GameCanvas.scene.chart));
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameDriver.waitFor(-13);
            GameDriver.choose(0);
            GameDriver.waitFor(-5);
            GameDriver.waitForPlay();
            // Each continue must pick a different song than the last, yet reuse the same sprite
            // array.
            assertNotEquals(song, canvas.lastSong);
            assertSame(sprites, GameCanvas.scene.sprites);
        }
    }

    @Test
    public void chartStepsBecomeNotesChainsAndDueTimesByDifficulty() {
        for (int mode = 0; mode < 3; mode++) {
            while (canvas.selectedIndex != mode) GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor(-5);
            while (GameDriver.intField(GameCanvas.scene, "state") != 41) GameDriver.waitFrame();
            GameScene scene = GameCanvas.scene;
            byte[] chart = scene.chart;
            int[][] notes = (int[][]) GameDriver.field(scene, "noteTable");
            int song = GameDriver.intField(scene, "songIndex");
            // Song 3 keeps its due times unshifted; every other song's times come 200 ms earlier.
            int lead = song == 3 ? 0 : 200;

            int[] steps = new int[chart.length];
            int count = 0;
            // The first 16 bytes of the chart are skipped; steps are counted from byte 16 on.
            for (int step = 16; step < chart.length; step++) {
                if (counted(mode, chart[step])) steps[count++] = step;
            }
            assertEquals(count, notes.length);
            int chains = 0;
            for (int row = 0; row < count; row++) {
                // For example, step 16 of song 0 is due at (16 − 15) × 300 − 200 = 100 ms.
                assertEquals((steps[row] - 15) * STEP_MILLIS[song] - lead, notes[row][5]);
                boolean linked = linked(chart, steps, row);
                assertEquals(linked ? 1 : 0, notes[row][9]);
                // A linked row repeats column 2 of the row before it.
                if (linked) assertEquals(notes[row - 1][2], notes[row][2]);
                int segments = 0;
                // Column 8 of a chain's head counts the linked rows that follow it; for example,
                // values 5, 5, 5 on steps 30, 31 and 32 give the head on step 30 a count of 2.
                if (!linked && chart[steps[row]] > 4) {
                    while (row + segments + 1 < count && linked(chart, steps, row + segments + 1)) segments++;
                }
                assertEquals(segments, notes[row][8]);
                if (segments > 0) chains++;
            }
            // Every difficulty's chart must contain at least one chain.
            assertTrue(chains > 0);

            GameDriver.waitForPlay();
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameDriver.waitFor(-13);
            // Back to the main menu and then to the carousel before the next difficulty.
            GameDriver.leaveSong();
            GameDriver.toCarousel();
        }
    }

    private static boolean counted(int mode, int value) {
        // Mode 2 counts every nonzero step; mode 0 counts only values 1 and 5; mode 1 also counts
        // 2 and 6. A value of 3 therefore counts only in mode 2.
        if (mode == 2) return value > 0;
        return value == 1 || value == 5 || (mode == 1 && (value == 2 || value == 6));
    }

    // A linked note on the step right after another linked note continues its chain.
    private static boolean linked(byte[] chart, int[] steps, int row) {
        // Both steps must hold a value above 4 and be adjacent: with values 5 on steps 20 and 21
        // the row for step 21 is linked, but not if the earlier step is 19.
        return row > 0 && chart[steps[row]] > 4 && chart[steps[row - 1]] > 4 && steps[row - 1] == steps[row] - 1;
    }

    private static String digits(byte[] chart) {
        StringBuffer text = new StringBuffer();
        // Each byte is appended as its decimal number, so bytes 1, 0 and 5 give "105".
        for (int i = 0; i < chart.length; i++) text.append(chart[i]);
        return text.toString();
    }
}
