package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * One voice prompt: a row of clips, each given by its id in the audio cache
 * or by its own bytes. Subclasses play it.
 */
public abstract class SoundSource {
    /** The audio clips the server sent, by id; set by {@link PreferenceStore#init}. */
    public static ObjectStore clips;

    private static final byte[] AMR_HEADER = {'#', '!', 'A', 'M', 'R', '\n'};

    public DataRecord[] data;
    public String mimeType;
    public boolean released = false;

    public SoundSource(DataRecord[] records, String mimeType) {
        this.data = records;
        this.mimeType = mimeType;
    }

    public abstract void play(int times);

    public void stop() {
        released = true;
    }

    /**
     * @return the clips of the prompt joined into one stream, or null when one of them is missing
     */
    public final byte[] readData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            byte[] clip = data[i].data;
            if (clip == null && clips != null) {
                clip = clips.read(new Integer(data[i].index));
            }
            if (clip == null) {
                return null;
            }
            // an AMR stream carries its header once
            int skip = i > 0 && startsWith(clip, AMR_HEADER) ? AMR_HEADER.length : 0;
            out.write(clip, skip, clip.length - skip);
        }
        return out.toByteArray();
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        if (bytes.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
