/*
 * Loads a resource from the classpath into a byte array and reads little-endian 16-bit arrays from
 * that array. load returns null when the resource is missing or reading fails, so callers must
 * check before they touch data. readShortArray decodes a run of shorts that starts with its own
 * count, at a given offset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ByteResource {
    public byte[] data;

    private ByteResource(byte[] data) {
        this.data = data;
    }

    public static ByteResource load(String path) {
        Object o = new Object();
        // Lookup goes through Object's class, so a path without a leading slash resolves relative
        // to that class's package.
        InputStream is = o.getClass().getResourceAsStream(path);

        if (is == null) {
            return null;
        }

        byte[] data = readAll(is);
        
        if (data == null) {
            return null;
        }

        return new ByteResource(data);
    }

    private static byte[] readAll(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            
            // Reads one byte at a time until end of stream. Any exception throws away the partial
            // buffer and makes load return null.
            while ((b = is.read()) != -1) {
                out.write((byte) b);
            }
            
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public final short[] readShortArray(int offset) {
        // The first short is the element count, and a negative count is rejected. For example,
        // count 3 at offset 10 needs bytes 10 to 17, so 10 + 6 + 2 = 18 must not exceed
        // data.length.
        short count = (short) FixedMath.readShortLE(data, offset);
        
        if (count < 0) {
            return null;
        }
        
        if (offset + (count * 2) + 2 > data.length) {
            return null;
        }
        
        short[] result = new short[count];
        
        for (int i = 0; i < count; i++) {
            // The offset moves forward before each read, so the elements start just after the
            // 2-byte count.
            offset += 2;
            result[i] = (short) FixedMath.readShortLE(data, offset);
        }
        
        return result;
    }
}
