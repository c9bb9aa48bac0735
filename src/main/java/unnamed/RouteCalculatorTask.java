/*
 * Sends a family of numbered route and record commands and turns their replies into public fields
 * that callers read after handleResponse returns. Each sender packs its arguments as decimal
 * strings, with optional nodes and a ListMenu, into sendRequest or sendRequestFull; several call
 * clearResponseState first so results from an earlier reply are not mixed in. handleResponse
 * gathers binary tile nodes into segments and records the status of the node matching the
 * request's command id. It then routes each control node to a parser by its command id. Parsed
 * entries are serialized into the ObjectStore, keyed by their index divided by ten.
 */
package unnamed;

import java.util.Vector;

public final class RouteCalculatorTask extends AbstractServerRequest {

    /**
     * Holds serialized entries written by storeEntries. It is cleared by clearResponseState, by
     * processFullUpdate and before each field of type 19.
     */
    private ObjectStore session;

    public TxNode header;
    public int mode;
    public int minValue;
    public int maxValue;
    public int stepValue;
    public int offsetValue;
    public int baseValue;
    public byte[] extra;
    public Vector segments;
    public int entryIndex;
    public RouteLeg[] entries4;
    public int routeId;
    public Vector names;
    public byte[] payload = null;
    public String text = null;

    public RouteCalculatorTask(ResponseHandler handler, AppInfo appInfo,
                        ObjectStore session) {
        super(handler, appInfo);
        payload = null;
        this.session = session;
    }

    /**
     * The store and segments are emptied before reset drops the segments reference, so a caller
     * still holding the old vector sees it empty.
     */
    public final void clearResponseState() {
        if (session != null) {
            session.clear();
        }
        if (segments != null) {
            segments.removeAllElements();
        }
        reset();
    }

    public final void reset() {
        super.reset();
        header = null;
        names = null;
        payload = null;
        text = null;
        segments = null;
        minValue = 0;
        maxValue = 0;
        stepValue = 0;
        offsetValue = 0;
        baseValue = 0;
        extra = null;
    }

    public final void sendSixValues(int v1, int v2, int v3, int v4, int v5, int v6) {
        sendRequest(35, new String[]{v1 + "", v2 + "", v3 + "", v4 + "", v5 + "", v6 + ""});
    }

    /**
     * Both addresses must be non-null because each is converted with toNode; flag travels as the
     * single text parameter.
     */
    public final void sendPairRequest(Address a1, Address a2, int flag) {
        sendRequestFull(34, new String[]{flag + ""},
                new TxNode[]{a1.toNode(), a2.toNode()}, null, 0);
    }

    public final void sendRecordCommand(int cmd, ListMenu menu, int v) {
        sendRequestFull(32, new String[]{cmd + "",
                        menu.getCount() + ""}, null, menu, v);
    }

    /**
     * Clears earlier results, then sends command 33 with the menu's item count and count as text
     * and the address as a node.
     */
    public final void sendRecordUpdate(Address addr, int count, ListMenu menu, int v) {
        clearResponseState();
        sendRequestFull(33,
                new String[]{menu.getCount() + "",
                        count + ""},
                new TxNode[]{addr.toNode()}, menu, v);
    }

    public final void sendRecordSet(int count, int max, int start, int winId,
                                    ListMenu menu, int v) {
        clearResponseState();
        sendRequestFull(31,
                new String[]{menu.getCount() + "",
                        count + "",
                        max + "",
                        start + "",
                        winId + ""}, null, menu, v);
    }

    public final void sendRouteQuery(int routeId, int limit) {
        sendRequest(38, new String[]{routeId + "", limit + ""});
    }

    public final void sendSimpleCommand(int cmd) {
        sendRequest(202, new String[]{cmd + ""});
    }

    public final void sendExtendedCommand(int cmd, int flag, int opt1, int v5,
                                          int v6, int v7, int v8, int opt2, int opt3,
                                          String[] strings, ListMenu menu, int v, String s) {
        int count = menu.getCount();
        // Builds 8 parameters, or 10 when opt2 and opt3 are both nonzero. For example, opt2 3 with
        // opt3 0 sends 8 parameters and drops both values.
        int flag2 = (opt2 != 0 && opt3 != 0) ? 1 : 0;
        String[] params;
        if (flag2 != 0) {
            params = new String[10];
            params[8] = opt2 + "";
            params[9] = opt3 + "";
        } else {
            params = new String[8];
        }
        params[0] = count + "";
        params[1] = flag + "";
        params[2] = opt1 + "";
        params[3] = v5 + "";
        params[4] = v6 + "";
        params[5] = v7 + "";
        params[6] = v8 + "";
        // A null s becomes the text "null" through string concatenation.
        params[7] = s + "";
        TxNode[] extras = null;
        // The strings go in order as messages of one extra node; with none, no extra nodes are
        // sent.
        if (strings != null && strings.length > 0) {
            extras = new TxNode[]{new TxNode()};
            for (int i = 0; i < strings.length; i++) {
                extras[0].addMessage(strings[i]);
            }
        }
        sendRequestFull(cmd, params, extras, menu, v);
    }

    public final void sendAddressQuery(int cmd, int start, int dir, int hops,
                                       String[] streets, Address bounds) {
        // bounds must be non-null; the street node is always sent and is empty when no streets are
        // given.
        String[] params = new String[]{start + "", dir + "", hops + ""};
        TxNode streetNode = new TxNode();
        if (streets != null && streets.length > 0) {
            for (int i = 0; i < streets.length; i++) {
                streetNode.addMessage(streets[i]);
            }
        }
        sendRequestFull(cmd, params, new TxNode[]{bounds.toNode(), streetNode}, null, 0);
    }

    /**
     * cmd is sent as the first parameter of command 206, and the boolean as "true" or "false".
     */
    public final void sendFlagCommand(int cmd, boolean flag) {
        clearResponseState();
        sendRequest(206, new String[]{cmd + "", flag + ""});
    }

    private void parseResponseFields(TxNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TxNode field = node.getChild(i);
            int fieldType = field.getFirstValue();
            switch (fieldType) {
                case 18: {
                    header = field;
                    break;
                }
                case 15: {
                    int routeId2 = (int) field.getValue(1);
                    field.getValue(3);
                    // The array is sized to all children, but only children of type 2 are filled,
                    // so the other slots stay null. entryIndex takes the last leg whose offset
                    // equals the field's second value, and it is left unchanged when none matches.
                    entries4 = new RouteLeg[field.getChildCount()];
                    for (int j = 0; j < field.getChildCount(); j++) {
                        TxNode child = field.getChild(j);
                        int entryType = (int) child.getValue(0);
                        if (entryType == 2) {
                            entries4[j] = RouteLeg.read(child);
                            if (entries4[j].offset == routeId2) {
                                entryIndex = j;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // The store is emptied for each type-19 field, so when several appear only the
                    // last one's entries remain.
                    session.clear();
                    storeEntries(field);
                    break;
                }
                case 156: {
                    field.getValue(1);
                    break;
                }
                case 8: {
                    mode = (int) field.getValue(1);
                    break;
                }
            }
        }
    }

    private void dispatchResponseField(TxNode node) {
        parseResponseFields(node);
        // Command 38 is what sendRouteQuery sends. The third message holds the route id, and
        // messages 0 to 2 must all be decimal text or parseInt throws NumberFormatException.
        int cmd2 = node.getSecondValue();
        if (cmd2 == 38) {
            Integer.parseInt(node.getMessage(0));
            Integer.parseInt(node.getMessage(1));
            routeId = Integer.parseInt(node.getMessage(2));
        }
    }

    private void processFullUpdate(TxNode node) {
        // Emptying the store first keeps entries from an earlier reply out of the result.
        session.clear();
        dispatchResponseField(node);
    }

    private void storeEntries(TxNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TxNode child = node.getChild(i);
            int idx = (int) child.getValue(1);
            // Entries are keyed by their index divided by ten, so indexes 50 to 59 all use key 5.
            int dispatchCode = idx / 10;
            byte[] data = TxNode.serialize(child);
            session.write(new Integer(dispatchCode), data);
        }
    }

    private void parseHeaderFields(TxNode node) {
        if (node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                TxNode child = node.getChild(i);
                int type = child.getFirstValue();
                // Unlike parseResponseFields, type 19 here stores entries without clearing the
                // store first, so they join what is already there.
                if (type == 19) {
                    storeEntries(child);
                } else if (type == 8) {
                    mode = (int) child.getValue(1);
                }
            }
        }
    }

    private void readNames(TxNode node) {
        // With no messages, names keeps its previous value rather than becoming empty.
        if (node.getMessageCount() > 0) {
            names = new Vector();
            for (int i = 0; i < node
                    .getMessageCount(); i++) {
                names.addElement(node
                        .getMessage(i));
            }
        }
    }

    public final int handleResponse(TxNode response, TxNode request) {
        byte[] bd = null;
        long tileKey = 0;
        int zoomLevel = 0;
        if (response == null) {
            // A missing reply yields 5 and leaves segments and status untouched.
            return 5;
        }
        int savedCmdId = (int) request.getChild(0).getValue(0);
        if (response.getChildCount() > 0) {
            // A new vector is made for each non-empty reply, so segments holds only this reply's
            // tiles.
            segments = new Vector();
            for (int i = 0; i < response.getChildCount(); i++) {
                TxNode child = response.getChild(i);
                // Nodes of type 1234/1235 carry binary tile data
                if (child.getFirstValue() == 1235 ||
                        child.getFirstValue() == 1234) {
                    bd = child.binary;
                    tileKey = child.getValue(1);
                    zoomLevel = (int) child.getValue(2);
                    // Tile nodes without binary data are skipped. A node with values 1234, 77, 3
                    // becomes a TileGrid with origin 77 and scale 3.
                    if (bd != null) {
                        TileGrid seg2 = new TileGrid();
                        seg2.origin = tileKey;
                        seg2.scale = zoomLevel;
                        seg2.rawData = bd;
                        segments.addElement(seg2);
                    }
                }
                // Only nodes whose first value is 0 carry a command id and status to route.
                if (0 == (int) child.getValue(0)) {
                    int returnedCmdId = child.getSecondValue();
                    int returnedStatus = child.getThirdValue();
                    // Only the node matching the request's command sets commandId and status; if
                    // none matches, status keeps its earlier value.
                    if (savedCmdId == returnedCmdId) {
                        commandId = returnedCmdId;
                        status = returnedStatus;
                    }
                    // These statuses end processing of the response
                    if (returnedStatus == 0x45 || returnedStatus == 0x5a) {
                        if (child.getMessageCount() > 0) {
                            text = child.getMessage(0);
                        }
                        return status;
                    }
                    // 0x1f, 0x20 and 0x21 are 31, 32 and 33, the ids sent by sendRecordSet,
                    // sendRecordCommand and sendRecordUpdate. Status 0x40 or 0x44 triggers a full
                    // update and 0x48 reads names, and either way the loop moves to the next node.
                    if (returnedCmdId == 0x21 || returnedCmdId == 0x20 ||
                            returnedCmdId == 0x1f || returnedCmdId == 34 ||
                            returnedCmdId == 38 || returnedCmdId == 0xcc ||
                            returnedCmdId == 0xce) {
                        switch (returnedStatus) {
                            case 0x40:
                            case 0x44:
                                processFullUpdate(child);
                                break;
                            case 0x48:
                                readNames(child);
                                break;
                            default:
                                break;
                        }
                        continue;
                    }
                    // Command 35 comes from sendSixValues, and only status 64 reads its header
                    // fields.
                    if (returnedCmdId == 35) {
                        if (returnedStatus == 64) {
                            parseHeaderFields(child);
                        }
                        continue;
                    }
                    if (returnedCmdId == 0x37) {
                        // This branch and those below test status, the status of the node matching
                        // the request, not this node's returnedStatus; this one and the next then
                        // stop the loop.
                        if (status == 64 && child.binary != null) {
                            payload = child.binary;
                        } else if (child.getMessageCount() > 0) {
                            text = child.getMessage(0);
                        }
                        break;
                    }
                    if (returnedCmdId == 0xcd ||
                            returnedCmdId == 0xcb ||
                            returnedCmdId == 0xcf ||
                            returnedCmdId == 0xd0) {
                        if (status == 64) {
                            // The first child carries five values in the order min, max, step,
                            // offset and base, and its binary becomes payload.
                            TxNode sub = child.getChild(0);
                            minValue = (int) sub.getValue(0);
                            maxValue = (int) sub.getValue(1);
                            stepValue = (int) sub.getValue(2);
                            offsetValue = (int) sub.getValue(3);
                            baseValue = (int) sub.getValue(4);
                            payload = sub.binary;
                        } else if (child.getMessageCount() > 0) {
                            text = child.getMessage(0);
                        }
                        break;
                    }
                    // 0xca is 202, the id sent by sendSimpleCommand; unlike the two branches
                    // above, it does not stop the loop.
                    if (returnedCmdId == 0xca) {
                        if (status == 64 && child.binary != null) {
                            extra = child.binary;
                        } else if (child.getMessageCount() > 0) {
                            text = child.getMessage(0);
                        }
                    }
                }
            }
        }
        return status;
    }
}
