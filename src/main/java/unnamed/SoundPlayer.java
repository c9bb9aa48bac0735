/*
 * Plays audio bytes from a SoundSource through a media Player and blocks the caller in play until
 * a terminal player event arrives, stop is called, or 15 seconds pass. A stored volume from 0 to
 * 100 is applied through the player's VolumeControl. playerUpdate closes the player on terminal
 * events, and stop stops and deallocates it; both then wake the waiting play call.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends SoundSource implements PlayerListener {

    private Player player;
    private Object lock = new Object();
    private VolumeControl volumeControl = null;
    /**
     * -1 means no volume was set, so play skips realize and the volume step.
     */
    private int volume = -1;

    public SoundPlayer(DataRecord[] records, String field) {
        super(records, field);
    }

    public final void play(int times) {
        if (super.data == null) {
            return;
        }
        byte[] audioBytes;
        try {
            // Returns without playing after release or when no bytes can be read.
            if (super.released || (audioBytes = readData()) == null) {
                return;
            }
            ByteArrayInputStream input = new ByteArrayInputStream(audioBytes);
            player = null;
            player = Manager.createPlayer(input, super.mimeType);
            if (isValidVolume(volume)) {
                // realize comes before getControls so the controls are available; if several
                // VolumeControls exist, the last one found is used.
                player.realize();
                Control[] controls = ((Controllable) player).getControls();
                for (int i = 0; i < controls.length; i++) {
                    if (controls[i] instanceof VolumeControl) {
                        volumeControl = (VolumeControl) controls[i];
                    }
                }
                if (volumeControl != null) {
                    volumeControl.setLevel(volume);
                }
            }
            player.prefetch();
            // The listener is added before start so terminal events reach playerUpdate and end the
            // wait.
            player.addPlayerListener(this);
            player.start();
            synchronized (lock) {
                // The bounded wait caps blocking at 15 seconds; exceptions, including
                // interruption, end play silently.
                lock.wait(15000);
            }
        } catch (Exception ignored) {
        }
    }

    public final void stop() {
        super.stop();
        try {
            if (player != null) {
                // Stops a player that is not closed, pauses 200 ms, then deallocates it if it is
                // still not closed.
                int state = player.getState();
                if (state != Player.CLOSED) {
                    player.stop();
                    try {
                        Thread.sleep(200);
                    } catch (Exception ignored) {
                    }
                }
                int newState = player.getState();
                if (newState != Player.CLOSED) {
                    player.deallocate();
                }
            }
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception e) {
            return;
        }
    }

    public final void playerUpdate(Player p, String event, Object data) {
        try {
            // Only end of media, error, device loss and stop end playback; all other events are
            // ignored.
            if (!"endOfMedia".equals(event)
                    && !"error".equals(event)
                    && !"deviceUnavailable".equals(event)
                    && !"stopped".equals(event)) {
                return;
            }
            if (player != null && p.getState() != Player.CLOSED) {
                player.close();
            }
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception ignored) {
        }
    }

    public final void setVolume(int level) {
        if (isValidVolume(level)) {
            volume = level;
        }
    }

    private static boolean isValidVolume(int level) {
        // Accepts 0 to 100 inclusive, the range VolumeControl.setLevel takes.
        if (level > -1 && level <= 100) {
            return true;
        }
        return false;
    }
}
