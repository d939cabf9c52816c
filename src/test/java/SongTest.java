import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SongTest {

    private GameCanvas canvas;

    // Starts a new player's first song from the carousel and waits until its play begins.
    @Before
    public void launch() {
        canvas = GameDriver.launch();
        GameDriver.toMainMenu(false);
        GameDriver.toCarousel();
        GameDriver.playSong();
    }

    @Test
    public void aSongIsPlayedToTheResultScreenWhichThenOffersTheNextLevel() {
        GameScene scene = GameCanvas.scene;
        int[][] notes = (int[][]) GameDriver.field(scene, "noteTable");
        int judgeLine = GameDriver.intField(scene, "judgeLineY");
        int[] keys = {GameDriver.LEFT, GameDriver.FIRE, GameDriver.RIGHT};
        int lastY = 0;
        boolean fell = false;
        boolean[] pressed = new boolean[notes.length];
        while (!scene.finished) {
            GameDriver.waitFrame();
            if (notes[0][1] > lastY && notes[0][3] != 0) fell = true;
            lastY = notes[0][1];
            for (int i = 0; i < notes.length; i++) {
                if (!pressed[i] && notes[i][7] == 1 && notes[i][9] == 0 && notes[i][1] == judgeLine) {
                    pressed[i] = true;
                    // The first note gets the key of another lane, which hits nothing.
                    int key = keys[(notes[i][2] + (i == 0 ? 1 : 0)) % 3];
                    GameDriver.main.canvas.keyPressed(key);
                    GameDriver.main.canvas.keyReleased(key);
                    break;
                }
            }
            if (notes[0][5] == -1 && notes[0][7] == 0 && scene.judgeCounts[3] == 0) {
                fail("the first note was let past and counted no miss");
            }
        }
        assertTrue(fell);
        assertTrue(scene.judgeCounts[3] > 0);
        assertTrue(scene.judgeCounts[0] > 0);
        assertTrue(scene.score >= 50 * scene.judgeCounts[0]);
        int misses = scene.judgeCounts[3];
        int quarter = notes.length >> 2;
        int rank = misses <= quarter ? 0 : misses <= notes.length >> 1 ? 1 : misses <= quarter * 3 ? 2 : 3;
        assertEquals(rank, scene.rank);
        int score = scene.score;

        GameDriver.waitFor(-20);
        assertNull(GameCanvas.scene);
        assertEquals(score, GameDriver.intField(canvas, "scoreA"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(((Boolean) GameDriver.field(canvas, "scoreDone")).booleanValue());
        assertEquals(rank, GameDriver.intField(canvas, "currentStep"));
        assertArrayEquals((int[]) GameDriver.field(canvas, "targetScores"), (int[]) GameDriver.field(canvas, "displayScores"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-23);
        assertEquals(1, canvas.stageIndex);
    }

    @Test
    public void theInGameMenuOffersOptionsHelpAndAskedReturnToTheMainMenu() {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(-13);
        assertEquals(4, GameCanvas.menuView.itemCount);
        GameDriver.press(GameDriver.UP);
        assertEquals(3, MenuScreen.optionIndex);
        GameDriver.press(GameDriver.DOWN);

        GameDriver.choose(1);
        GameDriver.waitFor(-10);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-13);
        GameDriver.choose(2);
        GameDriver.waitFor(-11);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-13);
        assertTrue(GameCanvas.sceneLoaded);

        GameDriver.choose(3);
        GameDriver.waitFor(-6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-13);
        GameDriver.leaveSong();
        assertFalse(GameCanvas.sceneLoaded);
        assertNull(GameCanvas.scene);
    }

    @Test
    public void pauseDuringASongLeadsToTheInGameMenu() {
        canvas.hideNotify();
        canvas.showNotify();
        GameDriver.waitFor(-16);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(-13);
        assertTrue(GameCanvas.sceneLoaded);
    }
}
