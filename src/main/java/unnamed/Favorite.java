/*
 * Holds one saved place (a point record or an address, depending on type) with its labels and sync
 * state, and converts it to and from a TxNode tree. serialize and deserialize must agree on
 * positions. Values 0 to 4 hold marker 199, type, state, id and label count. Messages 0 to 2 hold
 * label, sharedFromUser and sharedFromPtn, with the labels after them. Child 0 holds the place.
 */
package unnamed;

import java.util.Vector;

public final class Favorite {
    public Address stop = null;
    public PlaceRecord poi = null;
    public byte type = 3;
    public byte state = 0;
    public Vector labels;
    public String label = "";
    public long id;
    public String sharedFromUser = "";
    public String sharedFromPtn = "";

    /**
     * Builds a debug string of key=value pairs; the POI and STOP sections stay empty when the
     * matching field is null.
     */
    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(new StringBuffer().append("id=").append(this.id).append("&label=").append(this.label).append("&sharedFromUser=").append(this.sharedFromUser).append("&sharedFromPTN=").append(this.sharedFromPtn).toString());
        stringBuffer.append("$POI:");
        if (this.poi != null) {
            stringBuffer.append(this.poi.toString());
        }
        stringBuffer.append("&STOP:");
        if (this.stop != null) {
            stringBuffer.append(this.stop.toString());
        }
        return stringBuffer.toString();
    }

    public final TxNode serialize() {
        int n;
        TxNode txNode = new TxNode();
        txNode.addValue(199);
        txNode.addValue(this.type);
        txNode.addValue(this.state);
        txNode.addValue(this.id);
        // A null label list is written as a count of zero, so no label messages follow.
        n = this.labels == null ? 0 : this.labels.size();
        txNode.addValue(n);
        txNode.addMessage(this.label);
        txNode.addMessage(this.sharedFromUser);
        txNode.addMessage(this.sharedFromPtn);
        for (int n2 = 0; n2 < n; ++n2) {
            txNode.addMessage((String)this.labels.elementAt(n2));
        }
        // Types 0 and 2 carry the point record and every other type carries the address; the
        // matching field must be non-null or this call fails.
        if (this.type == 0 || this.type == 2) {
            txNode.addChild(this.poi.serialize());
            return txNode;
        }
        txNode.addChild(this.stop.serialize());
        return txNode;
    }

    public static Favorite deserialize(TxNode txNode) {
        Favorite favorite = null;
        // Returns null for a null node or one whose first value is not 199.
        if (txNode != null && txNode.getValue(0) == 199) {
            int n;
            favorite = new Favorite();
            favorite.type = (byte)txNode.getValue(1);
            favorite.state = (byte)txNode.getValue(2);
            favorite.id = txNode.getValue(3);
            favorite.label = txNode.getMessage(0);
            favorite.sharedFromUser = txNode.getMessage(1);
            favorite.sharedFromPtn = txNode.getMessage(2);
            n = (int)txNode.getValue(4);
            // Labels start at message 3 because messages 0 to 2 hold the fixed strings; for
            // example, a count of 2 reads messages 3 and 4.
            favorite.labels = new Vector(n);
            for (int i = 0; i < n; ++i) {
                favorite.labels.insertElementAt(txNode.getMessage(3 + i), i);
            }
            if (favorite.type == 0 || favorite.type == 2) {
                favorite.poi = PlaceRecord.deserialize(txNode.getChild(0));
            } else {
                favorite.stop = Address.deserialize(txNode.getChild(0));
            }
            return favorite;
        }
        return favorite;
    }
}
