package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** The resource table: every id that ResourceLayout names is a sprite of the shipped file. */
public class ResourceLayoutTest {

    /**
     * The resource file as ByteResource reads it. (ByteResource.load finds
     * resources through Object's class, as on the phone; a desktop JVM only
     * looks there in its own module, so the test reads the file itself.)
     */
    private static ByteResource load(String path) throws Exception {
        InputStream in = ResourceLayoutTest.class.getResourceAsStream(path);
        assertNotNull(path, in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        Constructor c = ByteResource.class.getDeclaredConstructor(new Class[]{byte[].class});
        c.setAccessible(true);
        return (ByteResource) c.newInstance(new Object[]{out.toByteArray()});
    }

    /** Slots that ImageCache loads from the jar: logo, background, local_image. */
    private static boolean shippedSlot(int slot) {
        return slot == 5 || slot == 8 || slot == 9;
    }

    @Test
    public void everyNamedSpriteIsADescriptorOfAShippedImage() throws Exception {
        ResourceLayout layout = new ResourceLayout();
        layout.loadOffsets();
        ByteResource file = load(layout.dataFile);

        int checked = 0;
        Field[] fields = LayoutBase.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())
                    || f.getName().equals("frameCount")) {
                continue;
            }
            int id = f.getInt(layout);
            assertTrue(f.getName() + " is set", id > 0 && id % 14 == 0);
            short[] sprite = file.readShortArray(id);
            assertNotNull(f.getName(), sprite);
            assertEquals(f.getName(), 6, sprite.length);
            assertTrue(f.getName() + " slot " + sprite[4], shippedSlot(sprite[4]));
            assertTrue(f.getName() + " size", sprite[2] > 0 && sprite[3] > 0);
            checked++;
        }
        assertTrue(checked > 200);
    }

    @Test
    public void theFrameStripHoldsFrameCountFrames() throws Exception {
        ResourceLayout layout = new ResourceLayout();
        layout.loadOffsets();
        short[] strip = load(layout.dataFile).readShortArray(layout.frameStripId);
        assertEquals(0, strip[2] % layout.frameCount);
    }
}
