import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Plays the game's music: track N is the MIDI file /midN.mid, one track current at a time.
public final class SoundPlayer {

    Player player;
    private int track = -1;
    // The player's level, 0 to 100.
    int level = 100;

    public void select(int track) {
        load(track);
    }

    public void playSong(int track) {
        load(track);
    }

    // Makes the track the current one without sounding it.
    public void load(int track) {
        if (player != null) player.close();
        this.track = track;
        try {
            InputStream in = getClass().getResourceAsStream("/mid" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            applyLevel();
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
    }

    // Sets the level from the game's volume, 0 to 10.
    public void setVolume(byte volume) {
        level = volume * 10;
        applyLevel();
    }

    private void applyLevel() {
        if (player == null) return;
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) control.setLevel(level);
    }

    // Starts the current track; -1 loops it for ever.
    public void play(int loopCount) {
        if (player == null) return;
        try {
            player.setLoopCount(loopCount);
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player == null) return;
        try {
            player.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
