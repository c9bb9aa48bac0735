/*
 * Abstract collector holding three vectors and a dirty flag; size reports the byte state, not any
 * vector's element count.
 */
package unnamed;

import java.util.Vector;

public abstract class Bucket implements Collector {

    public Vector items = new Vector();
   	public Vector listeners = new Vector();
   	public Vector pending = new Vector();
   	public byte state;
   	public boolean dirty = false;

	public final int size() {
		return state;
	}

	public abstract void add(Object value);
}
