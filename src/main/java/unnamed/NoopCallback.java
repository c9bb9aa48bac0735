package unnamed;

// ignores progress updates
public final class NoopCallback extends SoundSource {
    public NoopCallback(DataRecord[] sampleRow, String title) {
        super(sampleRow, title);
    }

    public final void onProgress(int progress) {
    }
}
