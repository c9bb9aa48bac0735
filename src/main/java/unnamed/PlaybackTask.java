package unnamed;

/**
 * A map task that can be stopped before it is done; the navigator stops the
 * one the map loader is working on when it cancels its pending work.
 */
public interface PlaybackTask {
    void cancel();
}
