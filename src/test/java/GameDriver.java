import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts Main as MicroEmulator's headless host does, presses keys on the canvas and
// waits for the states of GameCanvas.
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Main main;

    // Starts the game with an empty record store and waits for the sound prompt: the first test
    // of a class starts the host, later ones start the game again in the same MIDlet.
    static GameCanvas launch() {
        if (main == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "320", "240", "Main"});
            long deadline = System.currentTimeMillis() + 10000;
            while (main == null || main.canvas == null) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet instanceof Main) main = (Main) midlet;
                if (System.currentTimeMillis() > deadline) throw new AssertionError("Main did not start");
                sleep(20);
            }
        } else {
            stop();
            try {
                RecordStore.deleteRecordStore("Game");
            } catch (Exception e) {
                // no store yet
            }
            startAgain();
        }
        waitFor(-14);
        return main.canvas;
    }

    // Starts the game again as a player who quits and comes back: the record store is kept, the
    // statics that a new process would start with are reset.
    static GameCanvas restart() {
        stop();
        startAgain();
        waitFor(-14);
        return main.canvas;
    }

    // Ends the frame loop: the test then runs what it needs of a frame itself.
    static void stop() {
        main.canvas.running = false;
        sleep(300);
    }

    private static void startAgain() {
        GameCanvas.level = 0;
        GameCanvas.promoted = false;
        main.canvas = null;
        main.startApp();
    }

    // From the sound prompt, answers no (or yes) and passes the title to the main menu.
    static void toMainMenu(boolean sound) {
        if (!sound) press(DOWN);
        press(FIRE);
        waitFor(-9);
        press(FIRE);
        waitFor(-4);
    }

    // From the main menu, through the story pages of a player below level 6, to the carousel
    // with its pictures loaded.
    static void toCarousel() {
        choose(0);
        if (GameCanvas.level < 6) {
            waitFor(-23);
            press(FIRE, main.canvas.textBox.getPageCount());
        }
        waitFor(-15);
        while (intField(main.canvas, "loadCounter") > 0) waitFrame();
    }

    // Chooses the carousel's picture and waits until the song's play begins.
    static GameScene playSong() {
        press(FIRE);
        waitFor(-5);
        waitForPlay();
        return GameCanvas.scene;
    }

    static void waitForPlay() {
        while (GameCanvas.scene == null || intField(GameCanvas.scene, "state") != 41
                || GameCanvas.scene.fadingIn || GameCanvas.scene.showingReady) {
            waitFrame();
        }
    }

    // From the in-game menu back to the main menu, answering yes.
    static void leaveSong() {
        choose(3);
        waitFor(-6);
        press(DOWN);
        press(FIRE);
        waitFor(-4);
    }

    // Moves the cursor of the main or the in-game menu to the item and confirms it.
    static void choose(int item) {
        while (MenuScreen.optionIndex != item) press(DOWN);
        press(FIRE);
    }

    // Presses and releases the key between two frames, and returns once a frame has handled it.
    static void press(int keyCode) {
        waitFrame();
        main.canvas.keyPressed(keyCode);
        main.canvas.keyReleased(keyCode);
        waitFrame();
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) press(keyCode);
    }

    // Returns a few milliseconds after the next frame's update has begun, when it has ended.
    static void waitFrame() {
        int tick = GameCanvas.frameTick;
        long deadline = System.currentTimeMillis() + 1000;
        while (GameCanvas.frameTick == tick && System.currentTimeMillis() < deadline) sleep(1);
        sleep(5);
    }

    static void waitFor(int state) {
        waitFor(state, 15000);
    }

    static void waitFor(int state, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("state " + state + " not reached, still " + GameCanvas.currentState);
            }
            sleep(2);
        }
        waitFrame();
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Game", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    // Reads a private field of the game's own classes.
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
