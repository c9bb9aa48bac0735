package unnamed;

// ignores progress updates
public final class NoopCallback extends SoundSource {
    public NoopCallback(DataRecord[] sampleRow, String title) {
        super(sampleRow, title);
    }

    public final void onProgress(int progress) {
    }

    /** The device has no player for the clips: the prompt passes silently. */
    public final void play(int times) {
        // onProgress is empty here, so play does nothing whatever times is.
        onProgress(times);
    }
}
