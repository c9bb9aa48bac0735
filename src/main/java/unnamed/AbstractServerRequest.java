/*
 * Builds a request tree for one command, adds client info packets under the command node, and
 * passes the tree to ConnectionManager.submit with this object as the responder. processResponse
 * parses a response by walking its children and switching on each child's first value, which fills
 * the public response fields and the shared static latestSequence. It can also store parsed stats
 * in the ProfileHolder singleton. sendRequestFull calls reset first, so most fields describe only
 * the latest response. After parsing, the ResponseHandler may inspect the object, and the subclass
 * handleResponse then returns the status that picks the success or failure notification.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// abstract base class for all server requests
// subclasses override handleResponse() to parse specific response types
public abstract class AbstractServerRequest {

    // request status and command id
    public int status = 1;
    /**
     * reset restores both of these defaults before each send, so a reused object starts again with
     * status 1 and command id 103.
     */
    public int commandId = 103;
    /**
     * Most recognized response ids set this to true, but 161, 190 and 115 do not. processResponse
     * asks the ResponseHandler to inspect the object only when this is true.
     */
    public boolean needsCallback = false;

    // callback for async response delivery
    public ResponseHandler callback;

    // sent as the last entry of the app info packet
    public static String userAgent;

    // response fields, reset at start of each request
    public Hashtable intByteTable;
    /**
     * Filled from an id 34 field, and intByteTable from an id 33 field. In both, each child's
     * second value becomes an Integer key for that child's binary payload, and children with empty
     * or null binary are skipped.
     */
    public Hashtable secondaryByteTable;
    /**
     * keyName, keyValue and rawBytes all come from the first child of an id 37 field: its messages
     * 0 and 1 and its binary.
     */
    public String keyName;
    public String keyValue;
    public byte[] rawBytes;
    /**
     * Set to true only by the presence of ids 41 and 42, and set back to false only by
     * clearResponseState.
     */
    public boolean isLocked;
    public boolean isHidden;
    /**
     * Message 0 of an id 46 field, or "0" when that field has no messages.
     */
    public String version;
    /**
     * Holds 42 entries: 18 from the id 46 node's own values and 24 from its first child. Entries
     * stay 0 when that child is absent.
     */
    public int[] statsArray;
    /**
     * valueList, byteList and intList come from sub-ids 26, 16 and 57. Each drops the sub's
     * leading id value, so a sub holding only its id gives an empty array.
     */
    public int[] valueList;
    public byte[] byteList;
    /**
     * Has 8 rows and one column for each full 16-byte record in the binary of sub-id 20.
     */
    public int[][] tableMatrix;
    public int[] intList;
    /**
     * clearResponseState does not clear these two fields, so they keep an earlier response's
     * values until another sub-id 53 arrives.
     */
    public String nameTag;
    public String nameSuffix;
    /**
     * Created on first use, then collects every id 32 field node in response order instead of
     * replacing the previous one.
     */
    public Vector entries = null;
    public TxNode primaryNode;
    public String labelText;
    public TxNode dataNode;
    public String keyString;
    public TxNode keyNode = null;
    /**
     * groupName and groupNode come from an id 150 field, and the three arrays are parallel, with
     * one slot per child group.
     */
    public String groupName;
    public TxNode groupNode;
    public int[] groupIds;
    public String[] groupTitles;
    public String[][] groupItems;
    public String recordName;
    public TxNode recordNode;
    public String nameValue;
    public TxNode nameNode;
    public String codeString;
    public TxNode codeNode;
    public String extraString;
    public TxNode extraNode;
    public String altString;
    public TxNode altNode;
    /**
     * Set from an id 190 field. clearResponseState leaves this field alone, so a value survives
     * later requests.
     */
    public TxNode trailerNode;
    public String spareString;
    public TxNode spareNode;
    public Vector queueA;
    /**
     * Holds children of an id 52 field whose first value is 195, deserialized as StoredRecord.
     * dataList takes the children whose first value is 199.
     */
    public Vector objectList;
    /**
     * Holds the children of an id 27 field, each deserialized as a Favorite.
     */
    public Vector decodedList;
    public Vector dataList;
    public String sText;
    public TxNode sNode;
    public byte[] cachedBytes;
    public int[] cachedInts;

    /**
     * Built from the first child of an id 115 field. reset does not clear it, so an older map
     * stays until a new id 115 arrives.
     */
    public Hashtable idToString = null;
    public TxNode idNode = null;

    // extraText is set from response field 161
    public String extraText = null;
    public String fallbackText = null;

    // highest sequence number seen in responses
    public static long latestSequence = -1;

    // reset response fields before each new request
    public void reset() {
        status = 1;
        commandId = 103;
        // Leaves nameTag, nameSuffix, trailerNode, idToString, idNode, extraText and the static
        // latestSequence as they are.
        clearResponseState();
    }

    // clear response fields
    private void clearResponseState() {
        needsCallback = false;
        intByteTable = null;
        secondaryByteTable = null;
        keyName = null;
        keyValue = null;
        rawBytes = null;
        decodedList = null;
        dataList = null;
        objectList = null;
        isLocked = false;
        isHidden = false;
        statsArray = null;
        valueList = null;
        tableMatrix = (int[][]) null;
        intList = null;
        version = null;
        byteList = null;
        tableMatrix = (int[][]) null;
        entries = null;
        primaryNode = null;
        labelText = null;
        dataNode = null;
        keyString = null;
        keyNode = null;
        groupName = null;
        groupIds = null;
        groupTitles = null;
        groupNode = null;
        groupItems = (String[][]) null;
        recordName = null;
        recordNode = null;
        nameNode = null;
        nameValue = null;
        codeString = null;
        codeNode = null;
        extraString = null;
        extraNode = null;
        altString = null;
        altNode = null;
        sText = null;
        sNode = null;
    }

    // constructor sets callback and client state
    public AbstractServerRequest(ResponseHandler ra, AppInfo cl) {
        // clientInfo must be non-null before any send, because buildClientInfoPackets calls its
        // getters without a null check.
        callback = ra;
        clientInfo = cl;
    }

    // client info from main app
    public AppInfo clientInfo;

    // fire a request with just the command ID and string args
    public final void sendRequest(int cmdId, String[] args) {
        // An item index of 0 makes sendRequestFull skip the object list, so only the arguments and
        // client info are sent.
        sendRequestFull(cmdId, args, null, null, 0);
    }

    // delegates to the connection manager
    public static void flushPool() {
        ConnectionManager.flushQueue();
    }

    // build request nodes, send it, and manage response callback
    public final void sendRequestFull(int cmdId, String[] args, TxNode[] extraNodes,
            ListMenu itemSource, int itemIndex) {
        // Runs first so that results parsed for an earlier request on this reused object are not
        // mistaken for the new response.
        reset();
        TxNode req = new TxNode();  // root container
        TxNode cmd = new TxNode();  // command node
        // Arguments, extra nodes and client info go under cmd. writeObjectList instead adds its id
        // 51 node as a sibling of cmd under the root.
        req.addChild(cmd);

        // add command ID
        cmd.addValue(cmdId);

        // add string arguments
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                cmd.addMessage(args[i]);
            }
        }

        // add extra child nodes
        if (extraNodes != null) {
            for (int i = 0; i < extraNodes.length; i++) {
                cmd.addChild(extraNodes[i]);
            }
        }

        // attach items from the list source
        if (itemIndex > 0 && itemSource != null) {
            // writeObjectList does nothing when getItems returns null or an empty vector.
            writeObjectList(req, itemSource.getItems(itemIndex));
        }

        // attach client info
        Vector v;
        // command 199 only gets the short client info
        if ((v = buildClientInfoPackets(cmdId == 199)) != null) {
            for (int i = 0; i < v.size(); i++) {
                cmd.addChild(v.elementAt(i));
            }
        }

        // submit to connection manager with this as the responder
        // callbacks go to AbstractServerRequest to parse and dispatch results
        ConnectionManager.submit(req, this);
    }

    // build packets containing client info
    // returns vector of packets that get appended to the request
    private Vector buildClientInfoPackets(boolean shortOnly) {
        // Packets are added in a fixed order: 86 and 82, then 83, 87 and 85 for the full form.
        // Each starts with its id as the first value, followed by its payload.
        Vector v = new Vector();
        TxNode t1;
        (t1 = new TxNode()).addValue(86);
        t1.addMessage(this.clientInfo.getFirstEntry());
        t1.addMessage(this.clientInfo.getSecondEntry());
        t1.addMessage(this.clientInfo.getThirdEntry());
        v.addElement(t1);
        TxNode t2;
        (t2 = new TxNode()).addValue(82);
        t2.addMessage(this.clientInfo.getOperatorName());
        t2.addMessage(this.clientInfo.getPlatformName());
        t2.addMessage(this.clientInfo.getVersion());
        t2.addMessage(this.clientInfo.getCarrier());
        t2.addMessage(this.clientInfo.getBuildNumber());
        t2.addMessage("");
        // Static, so one assignment applies to the packets of every request instance.
        t2.addMessage(AbstractServerRequest.userAgent);
        v.addElement(t2);
        // Returns after the first two packets, so the short form never reads the clientInfo
        // getters below.
        if (shortOnly) {
            return v;
        }
        TxNode t3;
        (t3 = new TxNode()).addValue(83);
        // The numeric client parameters are widened to long and sent as values, not messages.
        t3.addValue((long) this.clientInfo.getParamThree());
        t3.addValue((long) this.clientInfo.getParamFour());
        t3.addValue((long) this.clientInfo.getDefaultValue());
        t3.addValue((long) this.clientInfo.getParamOne());
        t3.addMessage(this.clientInfo.getLocaleName());
        v.addElement(t3);
        TxNode t4;
        (t4 = new TxNode()).addValue(87);
        t4.addMessage(this.clientInfo.getDeviceName());
        t4.addMessage(this.clientInfo.getDeviceId());
        // These ints are turned into strings by concatenation so they travel as messages alongside
        // the text fields.
        t4.addMessage("" + this.clientInfo.getTileHeight());
        t4.addMessage("" + this.clientInfo.getTileWidth());
        t4.addMessage(this.clientInfo.getRegionName());
        t4.addMessage(this.clientInfo.getPrimaryLine());
        t4.addMessage(this.clientInfo.getStatusText());
        t4.addMessage(this.clientInfo.getServerUrl());
        t4.addMessage(this.clientInfo.getBuildLabel());
        t4.addMessage(this.clientInfo.getAuthToken());
        t4.addMessage("" + this.clientInfo.getFakeTrafficFlag());
        t4.addMessage("" + this.clientInfo.getFakeTrafficFlag());
        t4.addMessage("" + this.clientInfo.getFakeTrafficFlag());
        t4.addMessage("" + this.clientInfo.getFakeTrafficFlag());
        t4.addMessage(this.clientInfo.getConnectionTypeName());
        t4.addMessage(this.clientInfo.getNetworkInfo());
        t4.addMessage(this.clientInfo.getShortLabel());
        t4.addMessage(this.clientInfo.getLongLabel());
        v.addElement(t4);
        TxNode t6;
        (t6 = new TxNode()).addValue(85);
        t6.addMessage(this.clientInfo.getSessionId());
        t6.addMessage(this.clientInfo.getServerHost());
        t6.addMessage(this.clientInfo.getSessionKey());
        t6.addMessage(this.clientInfo.getUserAgent());
        t6.addMessage(this.clientInfo.getTrafficUrl());
        v.addElement(t6);
        return v;
    }

    // parse response fields from the main response node
    private void parseResponseFields(TxNode node) {
        // A null node leaves statsArray and every other parse result as reset left them.
        if (node == null) {
            return;
        }
        // parse header: version(str), 12 ints, 6 bytes, then optional child data
        version = "0";
        if (node != null && node.getMessageCount() > 0) {
            version = node.getMessage(0);
        }

        // 42 ints and bytes parsed from sequential offsets (1-18 header, then child)
        statsArray = new int[42];
        // read first 12 ints (offsets 1-12)
        for (int i = 1; i <= 12; i++) {
            // Node value i goes to index i - 1. Value 0 is skipped because it holds the field id,
            // so values 1..12 fill indices 0..11.
            statsArray[i - 1] = (int) node.getValue(i);
        }
        // read next 6 bytes (offsets 13-18)
        for (int i = 13; i <= 18; i++) {
            // The byte cast keeps only the low 8 bits, sign-extended. Example: a value of 200 is
            // stored as -56.
            statsArray[i - 1] = (byte) (int) node.getValue(i);
        }

        // parse child node if present
        if (node.getChildCount() > 0) {
            // Child value k maps to index k + 17 throughout. Child value 0 is never read.
            TxNode child = node.getChild(0);

            // read next 4 ints from child (offsets 19-22)
            for (int i = 19; i <= 22; i++) {
                // Example: i = 19 reads child value 1 into index 18, and i = 22 reads child value
                // 4 into index 21.
                statsArray[i - 1] = (int) child.getValue(i - 18);
            }
            // read next 6 bytes from child (offsets 23-28)
            for (int i = 23; i <= 28; i++) {
                // Child values 5..10 fill indices 22..27, truncated to signed bytes as above.
                statsArray[i - 1] = (byte) (int) child.getValue(i - 18);
            }
            // read final 14 ints from child (offsets 29-42)
            statsArray[28] = (int) child.getValue(11);
            statsArray[29] = (int) child.getValue(12);
            statsArray[30] = (int) child.getValue(13);
            statsArray[31] = (int) child.getValue(14);
            statsArray[32] = (int) child.getValue(15);
            statsArray[33] = (int) child.getValue(16);
            statsArray[34] = (int) child.getValue(17);
            statsArray[35] = (int) child.getValue(18);
            statsArray[36] = (int) child.getValue(19);
            statsArray[37] = (int) child.getValue(20);
            statsArray[38] = (int) child.getValue(21);
            statsArray[39] = (int) child.getValue(22);
            statsArray[40] = (int) child.getValue(23);
            statsArray[41] = (int) child.getValue(24);

            // variable section: parse sub-children for specific data types
            if (node.getChildCount() > 1) {
                // Each later child is matched by its leading sub-id. Unknown sub-ids are ignored,
                // and a repeated sub-id overwrites the earlier result.
                for (int i = 1; i < node.getChildCount(); i++) {
                    TxNode sub;
                    int subId;
                    if ((subId = (int) (sub = node.getChild(i)).getValue(0)) == 26) { // value array
                        // Sized one less than the value count because value 0 is the sub-id.
                        // Example: values [26, 4, 9] give valueList [4, 9].
                        valueList = new int[sub.getValueCount() - 1];
                        for (int j = 0; j < sub.getValueCount() - 1; j++) {
                            valueList[j] = (int) sub.getValue(j + 1);
                        }
                    } else if (subId == 16) { // byte array
                        int n = sub.getValueCount() - 1;
                        byteList = new byte[n];
                        for (int j = 0; j < n; j++) {
                            // Truncated to a signed byte like the header bytes, so 255 becomes -1.
                            byteList[j] = (byte) (int) sub.getValue(j + 1);
                        }
                    } else if (subId == 20) { // matrix (8 x N)
                        // parse binary matrix: 8 rows stored as 16-bit words
                        if (sub.binary != null && sub.binary.length > 0) {
                            // Integer division by 16 drops a trailing partial record. Example: 40
                            // bytes give 2 columns, and the last 8 bytes are ignored.
                            int cols = sub.binary.length >> 4;
                            tableMatrix = new int[8][cols];
                            for (int col = 0; col < cols; col++) {
                                // Column c starts at byte 16c, and row r reads the little-endian
                                // 16-bit word at byte 16c + 2r.
                                tableMatrix[0][col] = FixedMath.readShortLE(sub.binary,
                                        col << 4); // row 0: offset 0
                                tableMatrix[1][col] = FixedMath.readShortLE(sub.binary,
                                        (col << 4) + 2); // row 1: offset 2
                                tableMatrix[2][col] = FixedMath.readShortLE(sub.binary,
                                        (col << 4) + 4); // row 2: offset 4
                                tableMatrix[3][col] = FixedMath.readShortLE(sub.binary,
                                        (col << 4) + 6); // row 3: offset 6
                                tableMatrix[4][col] = FixedMath.readShortLE(sub.binary,
                                        (col << 4) + 8); // row 4: offset 8
                                tableMatrix[5][col] = FixedMath.readShortLE(sub.binary,
                                        (col << 4) + 10); // row 5: offset 10
                                tableMatrix[6][col] = FixedMath.readShortLE(sub.binary,
                                        (col << 4) + 12); // row 6: offset 12
                                tableMatrix[7][col] = FixedMath.readShortLE(sub.binary,
                                        (col << 4) + 14); // row 7: offset 14
                            }
                        }
                    } else if (subId == 53) { // two strings (tag + suffix)
                        // Takes the sub's first two messages.
                        nameTag = sub.getMessage(0);
                        nameSuffix = sub.getMessage(1);
                    } else if (subId == 57) { // int array
                        intList = new int[sub.getValueCount() - 1];
                        for (int j = 0; j < sub.getValueCount() - 1; j++) {
                            intList[j] = (int) sub.getValue(j + 1);
                        }
                    }
                }
            }
        }
    }

    // dispatch response field to appropriate handler by type
    private void dispatchResponseField(TxNode response) {
        // Unlike parseResponseFields, a null response here leaves needsCallback false.
        if (response == null) {
            return;
        }
        // Every child of the response is handled independently by its first value, so one response
        // can fill many fields. A repeated id replaces the earlier result, except id 32, which
        // accumulates.
        for (int i = 0; response.getChildCount() > 0 && i < response.getChildCount(); i++) {
            TxNode field;
            int subId;
            switch (subId = (int) (field = response.getChild(i)).getValue(0)) {
                case 27: { // sequence number and decoded list
                    long newSeq;
                    // latestSequence is static and only ever increases. Example: if it holds 10, a
                    // field carrying 7 leaves it at 10, while 12 raises it to 12.
                    if ((newSeq = field.getValue(1)) > AbstractServerRequest.latestSequence) {
                        AbstractServerRequest.latestSequence = newSeq;
                    }
                    // Set even when the field has no children, in which case decodedList stays
                    // null.
                    needsCallback = true;
                    if (field.getChildCount() > 0) {
                        decodedList = new Vector();
                        for (int j = 0; j < field.getChildCount(); j++) {
                            TxNode item = field.getChild(j);
                            decodedList.addElement(Favorite.deserialize(item));
                        }
                    }
                    break;
                }
                case 31: {
                    needsCallback = true;
                    // Reads message 0 and the first child.
                    labelText = field.getMessage(0);
                    primaryNode = field.getChild(0);
                    break;
                }
                case 32: {
                    needsCallback = true;
                    if (entries == null) {
                        entries = new Vector();
                    }
                    // Stores the whole field node, so callers read its contents themselves.
                    entries.addElement(field);
                    break;
                }
                case 33: { // int-indexed data map
                    needsCallback = true;
                    intByteTable = new Hashtable();
                    for (int j = 0; field.getChildCount() > 0 && j < field.getChildCount(); j++) {
                        TxNode item = field.getChild(j);
                        if (item.binary != null && item.binary.length > 0) {
                            // Keys are Integer objects made from each child's second value. A
                            // later child with the same key replaces the earlier payload.
                            intByteTable.put(
                                    new Integer(item.getSecondValue()),
                                    item.binary);
                        }
                    }
                    if (field.getValueCount() > 1
                            && 160 == field.getValue(1)) {
                    }
                    break;
                }
                case 34: { // secondary data map
                    needsCallback = true;
                    // A fresh table for every id 34 field, so a second such field in one response
                    // discards the first.
                    secondaryByteTable = new Hashtable();
                    for (int j = 0; field.getChildCount() > 0 && j < field.getChildCount(); j++) {
                        TxNode item = field.getChild(j);
                        if (item.binary != null && item.binary.length > 0) {
                            secondaryByteTable
                                    .put(
                                            new Integer(item.getSecondValue()),
                                            item.binary);
                        }
                    }
                    break;
                }
                case 37: { // key name, value and raw bytes
                    needsCallback = true;
                    TxNode block = field;
                    TxNode keyPair = field.getChild(0);
                    keyName = keyPair.getMessage(0);
                    keyValue = keyPair.getMessage(1);
                    rawBytes = block.getChild(0).binary;
                    break;
                }
                case 41: { // locked flag
                    needsCallback = true;
                    isLocked = true;
                    break;
                }
                case 42: { // hidden flag
                    needsCallback = true;
                    isHidden = true;
                    break;
                }
                case 46: { // stats
                    needsCallback = true;
                    // Fills statsArray, valueList, byteList, tableMatrix, nameTag, nameSuffix and
                    // intList from this field.
                    parseResponseFields(field);
                    // For a non-null field statsArray is always set. Each non-null array is stored
                    // in the holder by reference. When a sub-id is missing, its field is null
                    // after reset, so the holder keeps its previous array.
                    if (statsArray != null) { // persist into cache
                        ProfileHolder cache = ProfileHolder.getInstance();
                        cache.idList = statsArray;
                    }
                    if (valueList != null) {
                        ProfileHolder cache = ProfileHolder.getInstance();
                        cache.indexList = valueList;
                    }
                    if (tableMatrix != null) {
                        ProfileHolder cache = ProfileHolder.getInstance();
                        cache.tableIds = tableMatrix;
                    }
                    if (intList != null) {
                        ProfileHolder cache = ProfileHolder.getInstance();
                        cache.defaultIds = intList;
                    }
                    break;
                }
                case 52: { // sequence number and object lists
                    needsCallback = true;
                    TxNode list;
                    long seq;
                    // Uses the same rule as id 27: the shared sequence only moves upward.
                    if ((seq = (list = field).getValue(1)) > AbstractServerRequest.latestSequence) {
                        AbstractServerRequest.latestSequence = seq;
                    }
                    // Both vectors are created as soon as there is one child, so they can be empty
                    // but non-null.
                    if (list.getChildCount() > 0) {
                        dataList = new Vector();
                        objectList = new Vector();
                        for (int j = 0; j < list.getChildCount(); j++) {
                            TxNode item = list.getChild(j);
                            if (item != null) {
                                // Null children and kinds other than 199 and 195 are dropped
                                // without error.
                                if (item.getValue(0) == 199) {
                                    dataList
                                            .addElement(Favorite
                                                    .deserialize(item));
                                } else if (item.getValue(0) == 195) {
                                    objectList
                                            .addElement(StoredRecord.deserialize(item));
                                }
                            }
                        }
                    }
                    break;
                }
                case 56: {
                    needsCallback = true;
                    sText = field.getMessage(0);
                    sNode = field;
                    break;
                }
                case 101: {
                    needsCallback = true;
                    dataNode = field;
                    break;
                }
                case 102: {
                    needsCallback = true;
                    keyString = field.getMessage(0);
                    keyNode = field.getChild(0);
                    break;
                }
                case 150: { // groups with ids, titles and items
                    needsCallback = true;
                    groupName = field.getMessage(0);
                    groupNode = field;
                    // For each group child, value 0 gives the id and message 0 the title, and
                    // messages 1 onward become its items. Example: messages [T, a, b] give title T
                    // and items [a, b].
                    int count = field.getChildCount();
                    groupIds = new int[count];
                    groupTitles = new String[count];
                    groupItems = new String[count][];
                    for (int j = 0; j < count; j++) {
                        TxNode group = field.getChild(j);
                        groupIds[j] = (int) group.getValue(0);
                        groupTitles[j] = group.getMessage(0);
                        int itemCount = group.getMessageCount() - 1;
                        groupItems[j] = new String[itemCount];
                        for (int k = 1; k <= itemCount; k++) {
                            groupItems[j][k - 1] = group.getMessage(k);
                        }
                    }
                    break;
                }
                case 151: {
                    needsCallback = true;
                    recordName = field.getMessage(0);
                    recordNode = field;
                    break;
                }
                case 161: {
                    // Does not set needsCallback, so a response carrying only this id never
                    // reaches the ResponseHandler.
                    extraText = field.getMessage(0);
                    break;
                }
                case 190: {
                    // Also leaves needsCallback unchanged.
                    trailerNode = field;
                    break;
                }
                case 216: {
                    needsCallback = true;
                    nameValue = field.getMessage(0);
                    nameNode = field;
                    break;
                }
                case 233: {
                    // Ids 233 and 113 only mark the response for the callback and store nothing.
                    needsCallback = true;
                    break;
                }
                case 115: {
                    if (field.getChildCount() > 0) {
                        TxNode pairs = field.getChild(0);
                        idNode = pairs;
                        idToString = new Hashtable();
                        // Pairs the j-th value with the j-th message, so the value count drives
                        // the loop. A duplicate id keeps the last message.
                        for (int j = 0; j < pairs.getValueCount(); j++) {
                            int idx = (int) pairs.getValue(j);
                            String val = pairs.getMessage(j);
                            idToString.put(new Integer(idx), val);
                        }
                    }
                    break;
                }
                case 113: {
                    needsCallback = true;
                    break;
                }
                case 153: {
                    needsCallback = true;
                    extraString = field.getMessage(0);
                    extraNode = field;
                    break;
                }
                case 152: {
                    needsCallback = true;
                    codeString = field.getMessage(0);
                    codeNode = field;
                    break;
                }
                case 154: {
                    needsCallback = true;
                    altString = field.getMessage(0);
                    altNode = field;
                    break;
                }
                case 155: {
                    needsCallback = true;
                    field.getMessage(0);
                }
                default:
                    break;
            }
        }
    }

    // write the given objects into a node with id 51 under the request root
    public static void writeObjectList(TxNode root, Vector items) {
        // A null or empty vector adds nothing, so no empty id 51 node is ever created.
        if (items == null || items.size() <= 0) {
            return;
        }
        // remove an existing entry with id 51 if present
        if (root != null && root.getChildCount() > 0) {
            // Removes only the first child whose first value is 51. Because each call does this,
            // repeated calls replace the list instead of stacking copies.
            for (int i = 0; i < root.getChildCount(); i++) {
                TxNode child;
                long value;
                if ((value = (child = root.getChild(i)).getValue(0)) == 51) {
                    root.removeChild(i);
                    break;
                }
            }
        }
        // create new node and append each object
        TxNode listNode;
        // The new list node is always appended as the root's last child.
        root.addChild(listNode = new TxNode());
        listNode.addValue(51);
        for (int i = 0; i < items.size(); i++) {
            TxNode converted = null;
            Object item;
            TxNode rc;
            // TrafficSample items go through toStream, byte arrays are parsed from offset 0, and
            // TxNode items are used as they are. Any other type is skipped.
            if ((item = items.elementAt(i)) instanceof TrafficSample) {
                rc = TrafficSample.toStream((TrafficSample) item);
                converted = rc;
            } else if (item instanceof byte[]) {
                rc = TxNode.parse((byte[]) item, 0);
                converted = rc;
            } else if (item instanceof TxNode) {
                rc = (TxNode) item;
                converted = rc;
            }
            if (converted != null) {
                listNode.addChild(converted);
            }
        }
    }

    // Abstract method that subclasses implement to handle specific response types
    // Called after parsing common fields, subclass dispatches to its own parsers
    public abstract int handleResponse(TxNode requestNode, TxNode responseRoot) throws Exception;

    // process async response from connection manager
    public void processResponse(TxNode responseNode, TxNode responseRoot, int statusCode, boolean skipCallback)
            throws Exception {
        // no response or error status
        if (responseNode == null || statusCode != 0) {
            if (null != callback) {
                callback.onRequestError(responseRoot, statusCode);
            }
            return;
        }
        // parse common response fields
        dispatchResponseField(responseNode);
        // notify callback
        boolean shouldReturn = true;
        if (this.needsCallback) {
            try {
                shouldReturn = callback.processResponse(this);
            } catch (Exception ex) {
                // continue to subclass handler
            }
        }
        if (shouldReturn) {
            // get status from subclass handler
            try {
                // If handleResponse throws, status keeps its prior value, which is 1 after reset,
                // and flow continues into the success branch.
                status = handleResponse(responseNode, responseRoot);
            } catch (Exception ex) {
                // subclass parse error
            }

            // Both branches notify only when skipCallback is true: statuses 1 and 5 go to
            // onRequestError, and any other status goes to onFailure.
            if (status == 1 || status == 5) {
                // success path: notify if callback exists
                if (null != callback && skipCallback) {
                    callback.onRequestError(responseRoot, status);
                }
            } else if (null != callback) {
                // error path
                try {
                    if (skipCallback) {
                        callback.onFailure(responseRoot, status);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    // progress callback hook - delegates to callback
    public final void reportProgress(int contentLength, int bytesWritten)
            throws Exception {
        if (callback != null) {
            // Only bytesWritten is forwarded; contentLength is not used.
            callback.onProgress(bytesWritten);
        }
    }

    // clear vector if not null (null-safe helper)
    public static void clearVector(Vector v) {
        if (v != null) {
            v.removeAllElements();
        }
    }
}
