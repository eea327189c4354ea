import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer {
    public static boolean enabled = false;
    /**
     * VolumeControl takes a level from 0 to 100.
     */
    public static byte volume = 40;
    private static Player player;
    // Set once the device has shown it cannot play: no further tries.
    private static boolean silent;

    // 0 turns the music off, more turns it on at that volume.
    public static final void setVolume(byte level) {
        volume = level;
        enabled = level > 0;
        if(enabled) {
            resume();
        } else {
            pause();
        }
    }

    public static final void pause() {
        try {
            if(player != null) {
                player.stop();
            }
        } catch (Exception e) {
            // A failure to stop is only logged. The player is kept.
            Debug.log("AudioPlayer.pause(): " + e);
        }
    }

    // Plays the background music when enabled; a device without sound stays silent.
    public static final void resume() {
        if(!enabled || silent) {
            return;
        }

        try {
            if(player == null) {
                // The player is made once and reused. pause() only stops it, so resume continues
                // the same music.
                player = Manager.createPlayer(AudioPlayer.class.getResourceAsStream("/bin/music.mid"), "audio/midi");
                // -1 loops the music without end.
                player.setLoopCount(-1);
                player.realize();
            }

            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if(control != null) {
                control.setLevel(volume);
            }

            player.start();
        } catch (Exception e) {
            // Any failure makes the player silent until the MIDlet restarts, because resume
            // returns early from then on.
            silent = true;
            Debug.log("AudioPlayer.resume(): " + e);
        }
    }
}
