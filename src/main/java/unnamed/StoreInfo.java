/*
 * Holds store details and converts them to and from a TxNode. Messages carry the text fields in a
 * fixed order, values carry the numbers after a leading tag, and the first child holds the
 * address.
 */
package unnamed;

// Referenced classes of package unnamed:
//            Address, TxNode

public final class StoreInfo {
    /**
     * Defaults without a node: empty brand and phone, storeId -1.
     */
    public StoreInfo() {
        brand = "";
        phoneNumber = "";
        storeId = -1;
    }

    public final String toString() {
        StringBuffer s = new StringBuffer();
        s.append("address:");
        if (address != null)
            s.append(address.toString());
        s.append(new StringBuffer().append("&brand:").append(brand).append("&phoneNumber:").append(phoneNumber).toString());
        return s.toString();
    }

    /**
     * Reads as many messages as the node has, in the order name, brand, phone, url, hours, fax,
     * tag. A node with two messages sets only name and brand and leaves the rest at their
     * defaults.
     */
    public StoreInfo(TxNode node) {
        int messageIndex = 0;
        if (node.getMessageCount() > 0) {
            if (messageIndex < node.getMessageCount()) {
                messageIndex++;
                name = node.getMessage(0);
            }
            if (messageIndex < node.getMessageCount())
                brand = node.getMessage(messageIndex++);
            if (messageIndex < node.getMessageCount())
                phoneNumber = node.getMessage(messageIndex++);
            if (messageIndex < node.getMessageCount())
                url = node.getMessage(messageIndex++);
            if (messageIndex < node.getMessageCount())
                hours = node.getMessage(messageIndex++);
            if (messageIndex < node.getMessageCount())
                fax = node.getMessage(messageIndex++);
            if (messageIndex < node.getMessageCount())
                tag = node.getMessage(messageIndex);
        }
        // Value 0 is skipped, matching the 30 tag that toRecord writes first. Values 1 to 4 give
        // storeId, distance, open (true only for 1) and status.
        int valueIndex = 1;
        if (valueIndex < node.getValueCount()) {
            valueIndex++;
            storeId = (int) node.getValue(1);
        }
        if (valueIndex < node.getValueCount())
            distance = (int) node.getValue(valueIndex++);
        if (valueIndex < node.getValueCount())
            open = 1 == (int) node.getValue(valueIndex++);
        if (valueIndex < node.getValueCount())
            status = (int) node.getValue(valueIndex);
        if (node.getChildCount() > 0)
            address = Address.fromRecord(node.getChild(0));
    }

    /**
     * Always writes five values and seven messages, in the order the constructor reads them.
     */
    public final TxNode toRecord() {
        TxNode out = new TxNode();
        out.addValue(30L);
        out.addValue(storeId);
        out.addValue(distance);
        out.addValue(open ? 1L : 0L);
        out.addValue(status);
        out.addMessage(name);
        out.addMessage(brand);
        out.addMessage(phoneNumber);
        out.addMessage(url);
        out.addMessage(hours);
        out.addMessage(fax);
        out.addMessage(tag);
        if (address != null)
            out.addChild(address.toRecord());
        return out;
    }

    public String name;
    public String brand = "";
    public String phoneNumber = "";
    public boolean open;
    public int distance;
    public String url;
    public String hours;
    public String fax;
    public int storeId = -1;
    public Address address;
    public int status;
    public String tag;
}
