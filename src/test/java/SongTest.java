/*
 * Drives the rhythm game through GameDriver to check a song from the first frame to the result
 * screen, how a hit and a far-off press are judged, how releasing a chain early is counted, and
 * the in-game menu and pause. Each test starts from launch(), which leaves a song playing. The
 * note-judging tests first call frozen(), which stops the frame loop and clears the lane, then
 * place notes with show() and call the scene's key and update methods directly. Note rows are read
 * and written by column index: 1 is y, 2 the lane, 3 the spawned key, 7 the on-screen flag, 8 a
 * chain head's segment count.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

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
        // The scene's live note table, read each frame by the loop below while the scene moves the
        // notes.
        int[][] notes = (int[][]) GameDriver.field(scene, "noteTable");
        int judgeLine = GameDriver.intField(scene, "judgeLineY");
        // Indexed by a note's lane from column 2, so lane 0 is LEFT, lane 1 FIRE and lane 2 RIGHT.
        int[] keys = {GameDriver.LEFT, GameDriver.FIRE, GameDriver.RIGHT};
        int lastY = 0;
        boolean fell = false;
        boolean[] pressed = new boolean[notes.length];
        while (!scene.finished) {
            GameDriver.waitFrame();
            // The first note's y growing between frames while its column 3 is set shows that it
            // moves down the screen.
            if (notes[0][1] > lastY && notes[0][3] != 0) fell = true;
            lastY = notes[0][1];
            for (int i = 0; i < notes.length; i++) {
                // Each note is pressed at most once, on the frame its y equals the judge line
                // exactly; the break keeps it to one press per frame.
                if (!pressed[i] && notes[i][7] == 1 && notes[i][9] == 0 && notes[i][1] == judgeLine) {
                    pressed[i] = true;
                    // The first note gets the key of another lane, which hits nothing.
                    int key = keys[(notes[i][2] + (i == 0 ? 1 : 0)) % 3];
                    GameDriver.main.canvas.keyPressed(key);
                    GameDriver.main.canvas.keyReleased(key);
                    break;
                }
            }
            // Once the first note has column 5 at -1 and is off screen, a miss must already have
            // been counted for it, since its press went to another lane.
            if (notes[0][5] == -1 && notes[0][7] == 0 && scene.judgeCounts[3] == 0) {
                fail("the first note was let past and counted no miss");
            }
        }
        assertTrue(fell);
        assertTrue(scene.judgeCounts[3] > 0);
        assertTrue(scene.judgeCounts[0] > 0);
        // Each top-tier hit adds 50, as the next test shows, so the score is at least that.
        assertTrue(scene.score >= 50 * scene.judgeCounts[0]);
        int misses = scene.judgeCounts[3];
        int quarter = notes.length >> 2;
        // Expected rank from misses against the note count: with 20 notes, quarter is 5, and 7
        // misses fail the first check (7 > 5) but meet the second (7 <= 10), giving rank 1.
        int rank = misses <= quarter ? 0 : misses <= notes.length >> 1 ? 1 : misses <= quarter * 3 ? 2 : 3;
        assertEquals(rank, scene.rank);
        int score = scene.score;

        // After state -20 is reached, the scene is gone and its score has been carried into
        // finalScore.
        GameDriver.waitFor(-20);
        assertNull(GameCanvas.scene);
        assertEquals(score, GameDriver.intField(canvas, "finalScore"));
        // The first FIRE finishes the score display at once: scoreDone is set, each shown score
        // equals its target, and the step equals the rank.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(((Boolean) GameDriver.field(canvas, "scoreDone")).booleanValue());
        assertEquals(rank, GameDriver.intField(canvas, "currentStep"));
        assertArrayEquals((int[]) GameDriver.field(canvas, "targetScores"), (int[]) GameDriver.field(canvas, "displayScores"));
        // The second FIRE leads to state -23, where stageIndex has advanced to 1.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-23);
        assertEquals(1, canvas.stageIndex);
    }

    @Test
    public void aNoteOnTheLineTakesTheTopTierAndAChainHeadFarOffTheLineIsAMiss() {
        GameScene scene = frozen();
        // Note frames 12 px tall: the image holds three frames stacked.
        GameDriver.setField(scene, "noteHead", Image.createImage(60, 36));
        int[][] notes = (int[][]) GameDriver.field(scene, "noteTable");
        int judgeLine = GameDriver.intField(scene, "judgeLineY");
        int plain = 0;
        while (notes[plain][8] > 0 || notes[plain][9] == 1) plain++;
        int top = scene.judgeCounts[0];
        int score = scene.score;
        show(notes[plain], judgeLine);
        // The key for a lane is the lane index plus 4, the same key that show() writes into column
        // 3.
        scene.keyPressed(notes[plain][2] + 4);
        assertEquals(top + 1, scene.judgeCounts[0]);
        assertEquals(score + 50, scene.score);

        // The head's lower edge 10 px above the line: outside every hit tier.
        int head = chainHead(notes);
        int misses = scene.judgeCounts[3];
        show(notes[head], judgeLine - 12 - 10);
        scene.keyPressed(notes[head][2] + 4);
        assertEquals(misses + 1, scene.judgeCounts[3]);
        // The missed head starts no hold and resets the combo.
        assertFalse(GameScene.holdActive);
        assertEquals(0, GameDriver.intField(scene, "combo"));
    }

    @Test
    public void lettingGoOfAChainEarlyCountsOnlyTheSegmentsNotYetPlayedAsMisses() {
        GameScene scene = frozen();
        int[][] notes = (int[][]) GameDriver.field(scene, "noteTable");
        int judgeLine = GameDriver.intField(scene, "judgeLineY");
        int head = chainHead(notes);
        show(notes[head], judgeLine);
        // Second segment 4 px below the line and third 30 px above it, so one update passes the
        // second while the third is still ahead.
        show(notes[head + 1], judgeLine + 4);
        show(notes[head + 2], judgeLine - 30);
        int misses = scene.judgeCounts[3];
        scene.keyPressed(notes[head][2] + 4);
        assertTrue(GameScene.holdActive);
        // One frame passes the second segment, setting its column 5 to -1, and the hold goes on.
        scene.update();
        assertEquals(-1, notes[head + 1][5]);
        assertTrue(GameScene.holdActive);

        // Release and the next frame end the hold; misses grow by the head's segment count less
        // one, for example by 2 for a three-segment chain.
        scene.keyReleased(notes[head][2] + 4);
        scene.update();
        assertFalse(GameScene.holdActive);
        assertEquals(misses + notes[head][8] - 1, scene.judgeCounts[3]);
    }

    // Ends the frame loop, so that the test runs the scene's frames itself, and clears the lane:
    // from then on no note spawns or moves, and none is on screen.
    private static GameScene frozen() {
        GameDriver.stop();
        GameScene scene = GameCanvas.scene;
        // One hour is 3,600,000 ms, far longer than any test runs.
        GameDriver.setField(scene, "startTime", Long.valueOf(System.currentTimeMillis() + 3600000L));
        int[][] notes = (int[][]) GameDriver.field(scene, "noteTable");
        for (int i = 0; i < notes.length; i++) notes[i][7] = 0;
        return scene;
    }

    // The first chain head with two segments or more.
    private static int chainHead(int[][] notes) {
        int head = 0;
        while (notes[head][8] < 2) head++;
        return head;
    }

    // Puts the note on screen at y, spawned with the key of its lane.
    private static void show(int[] note, int y) {
        note[3] = note[2] + 4;
        note[7] = 1;
        note[1] = y;
    }

    @Test
    public void theInGameMenuOffersOptionsHelpAndAskedReturnToTheMainMenu() {
        // LEFT_SOFT opens the four-item menu at state -13; UP moves the selection to index 3, the
        // last item, and DOWN moves it back.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(-13);
        assertEquals(4, GameCanvas.menuView.itemCount);
        GameDriver.press(GameDriver.UP);
        assertEquals(3, MenuScreen.optionIndex);
        GameDriver.press(GameDriver.DOWN);

        // Items 1 and 2 open states -10 and -11, and each time FIRE brings back the menu at -13
        // with the song still loaded.
        GameDriver.choose(1);
        GameDriver.waitFor(-10);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-13);
        GameDriver.choose(2);
        GameDriver.waitFor(-11);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(-13);
        assertTrue(GameCanvas.sceneLoaded);

        // Item 3 opens state -6; after FIRE and the menu again, leaveSong unloads the song and
        // clears the scene.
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
        // Hiding and then showing the canvas brings up state -16, from which LEFT_SOFT reaches the
        // menu with the song kept.
        canvas.hideNotify();
        canvas.showNotify();
        GameDriver.waitFor(-16);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(-13);
        assertTrue(GameCanvas.sceneLoaded);
    }
}
