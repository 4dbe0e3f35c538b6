/*
 * Wraps a MIDI resource from /sound in a looping media player. The constructor creates, realizes
 * and prefetches the player so play can start it at once, and sets the volume from
 * GameCanvas.instance.phase, the same field that blocks play when it is 0. stop returns a started
 * player to the prefetched state so play can start it again, while close releases it for good.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private VolumeControl volumeControl;
    private Player player;

    public SoundPlayer(String resourceName) {
        String resourcePath = "/sound/" + resourceName + ".mid";
        InputStream stream = this.getClass().getResourceAsStream(resourcePath);
        try {
            this.player = Manager.createPlayer(stream, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 repeats the tune without end.
            this.player.setLoopCount(-1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // If createPlayer failed, player is still null and setVolume does nothing.
        this.setVolume(GameCanvas.instance.phase);
    }

    public final void setVolume(int level) {
        if (this.player != null) {
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            // Levels 0 to 3 map to volumes 0, 30, 70 and 100; any other level leaves the volume as
            // it was.
            switch (level) {
                case 0:
                    this.volumeControl.setLevel(0);
                    break;
                case 1:
                    this.volumeControl.setLevel(30);
                    break;
                case 2:
                    this.volumeControl.setLevel(70);
                    break;
                case 3:
                    this.volumeControl.setLevel(100);
                default:
                    break;
            }
        }
    }

    public final void stop() {
        // Only a running player is stopped.
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (MediaException exception) {
                exception.printStackTrace();
            }
        }
    }

    public final void play() {
        // Only a prefetched player is started, and nothing starts while phase is 0.
        if (GameCanvas.instance.phase != 0 && this.player != null && this.player.getState() == Player.PREFETCHED) {
            try {
                this.player.start();
            } catch (MediaException exception) {
                exception.printStackTrace();
            }
        }
    }

    public final void close() {
        if (this.player != null) {
            this.player.close();
            // Clearing the field makes later setVolume, stop and play calls do nothing, so the
            // player cannot be reused.
            this.player = null;
        }
    }
}
