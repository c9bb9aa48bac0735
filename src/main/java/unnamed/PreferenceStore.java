package unnamed;

import java.util.Vector;

import javax.microedition.media.Manager;

/**
 * The voice prompts: composes them from the route and the traffic (with the
 * rules of the chosen {@link NumberEncoder}), and plays them one after the
 * other on its own thread from the audio clips the server sent.
 */
public final class PreferenceStore implements Runnable {
    private static PreferenceStore instance;

    /** The clips, by id. */
    public PersistentCache audio;
    /** The spoken road names of the route's segments, by segment id. */
    public ObjectStore store;

    private NumberEncoder encoder;
    private Vector queue = new Vector();
    private SoundSource playing;

    private PreferenceStore(PersistentCache audio, ObjectStore store, int rules) {
        this.audio = audio;
        this.store = store;
        this.encoder = rules == 1 ? new ConditionFilter() : new NumberEncoder();
        SoundSource.clips = audio;
    }

    /**
     * @param rules 1 for the {@link ConditionFilter} rules, otherwise the plain ones
     */
    public static void init(PersistentCache audio, ObjectStore store, int rules) {
        instance = new PreferenceStore(audio, store, rules);
        new Thread(instance).start();
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    /** Queues a prompt made of the given clips. */
    public final void send(DataRecord[] records, String mimeType) {
        SoundSource prompt;
        if (canPlay(mimeType)) {
            prompt = new SoundPlayer(records, mimeType);
        } else {
            prompt = new NoopCallback(records, mimeType);
        }
        synchronized (queue) {
            queue.addElement(prompt);
            queue.notify();
        }
    }

    /** Drops the queued prompts and stops the one playing. */
    public final void clear() {
        synchronized (queue) {
            queue.removeAllElements();
            if (playing != null) {
                playing.stop();
            }
        }
    }

    public final boolean isBusy() {
        synchronized (queue) {
            return playing != null || queue.size() > 0;
        }
    }

    public final void save() {
        audio.save();
    }

    public final Vector encodeItems(Item root, Item target, Item fallback, byte type, long distance, int unit) throws Exception {
        return encoder.encodeItems(root, target, fallback, type, distance, unit);
    }

    /** The prompt for a traffic incident at the given distance, between its two cross streets. */
    public final Vector encodeIncident(byte type, TxNode from, TxNode to, String description, int distance, int unit, boolean ahead)
            throws Exception {
        return encoder.encodeSummary(type, from, (byte) 0, to, distance, unit, ahead);
    }

    public final void run() {
        while (true) {
            SoundSource next;
            synchronized (queue) {
                playing = null;
                while (queue.size() == 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                next = (SoundSource) queue.elementAt(0);
                queue.removeElementAt(0);
                playing = next;
            }
            try {
                next.play(1);
            } catch (Throwable ex) {
            }
        }
    }

    private static boolean canPlay(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; types != null && i < types.length; i++) {
            if (mimeType.equals(types[i])) {
                return true;
            }
        }
        return false;
    }
}
