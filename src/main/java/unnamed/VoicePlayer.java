package unnamed;

import javax.microedition.media.Manager;

/**
 * Follows the car along the guided leg and sounds a short tone when it has
 * passed a turn (left one segment of the leg for the next), unless a prompt
 * is playing.
 */
public final class VoicePlayer {
    private static VoicePlayer instance;

    private RouteLeg leg;
    private int segment = -1;

    private VoicePlayer() {
    }

    public static synchronized VoicePlayer getInstance() {
        if (instance == null) {
            instance = new VoicePlayer();
        }
        return instance;
    }

    /** The leg to follow; null stops following. */
    public final synchronized void setSegment(RouteLeg leg) {
        this.leg = leg;
        this.segment = -1;
    }

    public final synchronized void reset() {
        setSegment(null);
    }

    public final synchronized void update(RouteLeg leg, int segment, int part, int index) {
        if (leg == null || leg != this.leg) {
            return;
        }
        boolean turned = this.segment >= 0 && segment > this.segment;
        this.segment = segment;
        if (turned && !AppController.preferences.isBusy()) {
            try {
                Manager.playTone(76, 150, 80);
            } catch (Exception ex) {
            }
        }
    }
}
