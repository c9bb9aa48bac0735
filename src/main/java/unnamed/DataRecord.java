/*
 * Holds a byte payload, a name and an index, starting empty with index -1.
 */
package unnamed;

public final class DataRecord {
    public byte[] data;
    public String name;
    public int index;

    public DataRecord() {
        this.data = null;
        this.name = null;
        this.index = -1;
    }
}
