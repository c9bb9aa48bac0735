/*
 * Converts a record to and from a TxNode. The node holds marker value 195, then kind, timestamp
 * and flags as values, and the label as message 0.
 */
package unnamed;

public final class StoredRecord {

    public byte kind = 2;
    public String label = "";
    public long timestamp;
    public byte flags = 0;

    public final TxNode serialize() {
        TxNode node;
        (node = new TxNode()).addValue(195L);
        node.addValue((long)kind);
        node.addValue(timestamp);
        node.addValue((long)flags);
        node.addMessage(label);
        return node;
    }

    public static StoredRecord deserialize(TxNode node) {
        StoredRecord result = null;
        // Returns null for a null node or a wrong marker; the byte fields keep only the low 8
        // bits.
        if (node != null && node.getValue(0) == 195L) {
            result = new StoredRecord();
            result.kind = (byte)node.getValue(1);
            result.timestamp = node.getValue(2);
            result.flags = (byte)node.getValue(3);
            result.label = node.getMessage(0);
        }
        return result;
    }

}
