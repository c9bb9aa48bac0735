package unnamed;

import java.util.Vector;

/**
 * Server request that sends commands 406 to 410 and parses their responses.
 *
 * <p>Public fields filled from the response:
 * <ul>
 *   <li>{@link #payload} — node of a successful 197 entry of a 407 response</li>
 *   <li>{@link #currentCode} — current response status code</li>
 *   <li>{@link #lastCode} — type of the child node answering the request</li>
 *   <li>{@link #offsetX}, {@link #offsetY} — values 2 and 3 of that 197 entry</li>
 *   <li>{@link #result} — RecordParser result of a 406 response</li>
 *   <li>{@link #reply} — Review parsed from a 409 response</li>
 *   <li>{@link #state} — state integer of a 410 response</li>
 *   <li>{@link #entries2} — Vector of RecordHeader entries (408)</li>
 *   <li>{@link #values} — Vector of parsed records from a 200 entry (407)</li>
 * </ul>
 */
public final class RouteSession extends AbstractServerRequest {
    public TxNode payload;
    public int offsetX;
    public int offsetY;
    public int currentCode;
    public int lastCode;
    public Vector items;
    public Vector values;
    public RecordParser result;
    public Review reply;
    public int state;
    public Vector entries2;

    public RouteSession(ResponseHandler handler, AppInfo prefs) {
        super(handler, prefs);
    }

    /**
     * offsetY, currentCode, lastCode, items, values, state and entries2 keep their values from the
     * previous response.
     */
    public final void reset() {
        super.reset();
        payload = null;
        offsetX = 0;
        result = null;
        reply = null;
    }

    // ---- Route request (code 407) ----

    /**
     * Sends a route request with the given values and the serialized address.
     */
    public final void sendRouteRequest(String funcName, int mode, int speed, Address address,
                                       int balance, int funcHash, int skipLinks, int modifier,
                                       int fastRecalc, int midwayDot) {
        // Numbers are sent as decimal strings in parameter order. The address goes as the single
        // node, not as a string.
        sendRequestFull(407, new String[]{
                funcName, "" + mode, "" + speed, "" + balance, "" + funcHash,
                "" + skipLinks, "" + modifier, "" + fastRecalc, "" + midwayDot
        }, new TxNode[]{
                address.serialize()
        }, null, 0);
    }

    // ---- Code 406 ----

    public final void sendTimestamp(long timestamp) {
        sendRequestFull(406, new String[]{"" + timestamp}, null, null, 0);
    }

    // ---- Code 408: sends min and min + x ----

    public final void sendRange(long mapId, int min, int x) {
        // The upper bound is sent, not x: min 10 and x 5 send "10" and "15". The int sum wraps on
        // overflow.
        sendRequestFull(408, new String[]{"" + mapId, "" + min, "" + (min + x)}, null, null, 0);
    }

    // ---- Code 409 ----

    public final void sendPair(long lhs, long rhs) {
        sendRequestFull(409, new String[]{"" + lhs, "" + rhs}, null, null, 0);
    }

    // ---- Code 410 ----

    public final void sendIndexed(long key, int value) {
        sendRequestFull(410, new String[]{"" + key, "" + value}, null, null, 0);
    }

    // ========================================================================
    // Response handler
    // ========================================================================

    public final int handleResponse(TxNode response, TxNode request) {
        if (null == response) {
            // A missing response returns 5 and leaves every field unchanged.
            return 5;
        }
        // The first value of the request's first child is the command code, matched against each
        // response child's type.
        int rq = (int) request.getChild(0).getValue(0);
        if (response.getChildCount() > 0) {
            for (int i = 0; i < response.getChildCount(); i++) {
                TxNode t = response.getChild(i);
                int type = t.getSecondValue();
                int status = t.getThirdValue();

                // Status and type are taken only from the child whose type matches the request.
                // The branches below treat 64 as success.
                if (rq == type) {
                    lastCode = type;
                    currentCode = status;
                }

                // The first child of a handled type ends the loop, so later children are never
                // examined.
                if (type == 407) {
                    int k;
                    for (k = 0; k < t.getChildCount(); k++) {
                        TxNode buf = t.getChild(k);
                        int code = buf.getFirstValue();
                        int inner = (int) buf.getValue(1);
                        if (code == 197) {
                            // A successful 197 entry sets currentCode to 64, whatever status the
                            // enclosing child carried.
                            if (64 == inner) {
                                currentCode = inner;
                                offsetX = (int) buf.getValue(2);
                                offsetY = (int) buf.getValue(3);
                                payload = buf;
                            }
                        } else if (code == 200 && 64 == inner) {
                            // Replaced for each successful 200 entry, so the last one wins; an
                            // entry without children gives an empty Vector.
                            values = new Vector();
                            if (buf.getChildCount() > 0) {
                                int i2 = 0;
                                for (; i2 < buf.getChildCount(); ++i2) {
                                    values.addElement(RecordParser.parse(buf.getChild(i2)));
                                }
                            }
                        }
                    }
                    break;
                }

                if (type == 406) {
                    if (64 == currentCode) {
                        result = RecordParser.parse(t.getChild(0));
                    }
                    break;
                }

                if (type == 408) {
                    // Replaced even when the status is not 64, so a failed 408 leaves an empty
                    // Vector.
                    entries2 = new Vector();
                    if (64 == currentCode) {
                        for (int j = 0; j < t.getChildCount(); j++) {
                            RecordHeader item = RecordHeader.read(t.getChild(j));
                            entries2.addElement(item);
                        }
                    }
                    break;
                }

                if (type == 409) {
                    if (64 == currentCode) {
                        reply = Review.fromRecord(t.getChild(0));
                    }
                    break;
                }

                if (type == 410) {
                    if (64 == currentCode) {
                        TxNode buf = t.getChild(0);
                        state = (int) buf.getValue(0);
                        if (buf.getValueCount() > 1) {
                            buf.getValue(1);
                        }
                    }
                    break;
                }

                if (type == 417) {
                    if (64 == currentCode) {
                        t.getMessage(0);
                        break;
                    }
                    t.getMessage(0);
                    break;
                }
            }
        }

        // If no child matched the request, this is the code left from an earlier response.
        return currentCode;
    }
}
