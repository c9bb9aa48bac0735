package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Composing the spoken prompts and joining their clips. */
public class VoicePromptTest {

    private static Item item(int type, int textIndex) {
        Item item = new Item();
        item.type = (byte) type;
        item.textIndex = textIndex;
        item.ids = new Integer[] {new Integer(7)};
        return item;
    }

    private static int[] clipIds(Vector clips) {
        int[] ids = new int[clips.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((DataRecord) clips.elementAt(i)).index;
        }
        return ids;
    }

    private static PreferenceStore store(int rules) {
        PreferenceStore.init(null, new MemoryStore(), rules);
        return PreferenceStore.getInstance();
    }

    @Test
    public void turnAheadIsSpokenWithItsDistanceAndTurnNowWithout() throws Exception {
        PreferenceStore prompts = store(1);
        int[] ahead = clipIds(prompts.encodeItems(item(2, 0), item(0, 0), null, (byte) 0, 500, 0));
        assertEquals(0x1ea, ahead[0]);
        assertEquals(0x1ed, ahead[ahead.length - 2]);
        assertEquals(2, ahead[ahead.length - 1]);
        assertTrue(ahead.length > 3);

        int[] now = clipIds(prompts.encodeItems(item(2, 0), item(0, 0), null, (byte) 1, 500, 0));
        assertArrayEquals(new int[] {2}, now);
    }

    @Test
    public void rulesChosenAtInitDecideHowARampIsSpoken() throws Exception {
        int[] plain = clipIds(store(0).encodeItems(item(0x14, 0), item(0, 5), null, (byte) 1, 0, 0));
        assertArrayEquals(new int[] {0x14}, plain);
        int[] filtered = clipIds(store(1).encodeItems(item(0x14, 0), item(0, 5), null, (byte) 1, 0, 0));
        assertArrayEquals(new int[] {0x42, 505}, filtered);
    }

    @Test
    public void clipsAreJoinedInOrderFromTheCacheAndInline() {
        MemoryStore cache = new MemoryStore();
        cache.write(new Integer(194), new byte[] {'#', '!', 'A', 'M', 'R', '\n', 10, 11});
        SoundSource.clips = cache;
        DataRecord cached = new DataRecord();
        cached.index = 194;
        DataRecord inline = new DataRecord();
        inline.data = new byte[] {'#', '!', 'A', 'M', 'R', '\n', 20};
        byte[] joined = new NoopCallback(new DataRecord[] {cached, inline}, "audio/amr").readData();
        assertArrayEquals(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 10, 11, 20}, joined);
    }

    @Test
    public void promptWithAMissingClipHasNoData() {
        SoundSource.clips = new MemoryStore();
        DataRecord missing = new DataRecord();
        missing.index = 665;
        assertNull(new NoopCallback(new DataRecord[] {missing}, "audio/amr").readData());
    }
}
