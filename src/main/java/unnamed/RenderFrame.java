/*
 * Holds three vectors plus dirty, closed and read-only flags, all starting false.
 */
package unnamed;

import java.util.Vector;

public final class RenderFrame {
    public Vector entries;
    public Vector pending;
    public Vector extras;
    public boolean dirty = false;
    public boolean closed = false;
    public boolean readOnly = false;
}
