package unnamed;

public final class RecordHeader {
    public long timestamp;
    public int type;
    public String label;
    public String title;
    
    {
        this.label = "";
        this.title = "";
    }

    /**
     * Reads the passed tree and returns a RecordHeader object.
     *
     * @param tree the tree
     * @return the RecordHeader object, or null if the tree is not a header
     */
    public static RecordHeader read(TxNode tree) {
        RecordHeader header = null;
        // Only trees whose first value is 191 are headers; null or anything else gives null.
        if(tree != null && tree.getValue(0) == 191L) {
            header = new RecordHeader();
            header.timestamp = tree.getValue(1);
            // Keeps only the low byte of value 2, sign-extended.
            header.type = (byte)tree.getValue(2);
            header.label = tree.getMessage(0);
            // The title stays empty when there is a single message.
            if (tree.getMessageCount() > 1)
                header.title = tree.getMessage(1);

        }
        return header;
    }
}
