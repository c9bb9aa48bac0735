/*
 * Handles replies to a notice request: sendTimedNotice sends command 0x19e with four text
 * parameters, and handleResponse walks the reply's children, records the status of the one
 * matching the sent command, and hands a successful 0x19e node to dispatchResponseField. That
 * method copies typed fields into this object and into class-wide static labels, a status code and
 * a limit, so every instance reads and overwrites the same values. reset clears the per-request
 * fields and the two labels but leaves statusCode and limitValue as they are.
 */
package unnamed;

import java.util.Hashtable;

public final class AlertMessage extends AbstractServerRequest {

    /**
     * Static, so a value parsed by one instance is seen by all instances until reset or the next
     * 0x71 field replaces it.
     */
    public static String primaryLabel = null;
    public static String secondaryLabel = null;
    public static int statusCode = 0;
    /**
     * Stays -1 until a 0x72 field arrives, and reset does not restore it.
     */
    public static int limitValue = -1;
    public String splashVersion = null;

    public AlertMessage(ResponseHandler handler, AppInfo appInfo) {
        super(handler, appInfo);
    }

    public final void reset() {
        super.reset();
        primaryLabel = null;
        secondaryLabel = null;
        trailerNode = null;
        idToString = null;
        idNode = null;
        extraText = null;
        fallbackText = null;
        splashVersion = null;
    }

    public final int handleResponse(TxNode response, TxNode request) throws Exception {
        if (response == null) {
            // A missing reply yields 5 without touching status or commandId.
            return 5;
        }
        // The command id is the first value of the request's first child.
        int savedCmdId = (int) request.getChild(0).getValue(0);
        if (response.getChildCount() > 0) {
            for (int i = 0; i < response.getChildCount(); i++) {
                TxNode child;
                int subType = (child = response.getChild(i)).getSecondValue();
                int returnedStatus = child.getThirdValue();
                // Only the child matching the sent command sets commandId and status, but every
                // child is still examined below.
                if (savedCmdId == subType) {
                    super.commandId = subType;
                    status = returnedStatus;
                }
                if (returnedStatus == 65 && child.getMessageCount() > 0) {
                    parseResponseFields(child);
                    break;
                }
                if (subType == 0x19e) {
                    if (returnedStatus == 64) {
                        dispatchResponseField(child);
                        break;
                    }
                } else if (subType == 0x194) {
                    TxNode alert = child.getChild(0);
                    if (alert.getValue(1) == 64 &&
                            child.getChildCount() > 0) {
                        spareNode = alert.getChild(0);
                    }
                    break;
                }
            }
        }
        // If no child matched, status keeps whatever value it held before this call.
        return status;
    }

    private void parseResponseFields(TxNode node) {
        node.getMessage(0);
    }

    private void dispatchResponseField(TxNode node) {
            if (node != null && node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                TxNode child = null;
                    if ((child = node.getChild(i)) != null) {
                    int fieldType = (int) child.getValue(0);
                        if (fieldType == 0x71) {
                        TxNode v = null;
                        if (!child.isEmpty()) {
                    if ((v = child.getChild(0)) != null) {
                            // Message 0 must be decimal text, or parseInt throws
                            // NumberFormatException, which escapes handleResponse.
                            statusCode = Integer.parseInt(v.getMessage(0));
                                secondaryLabel = v.getMessage(2);
                                primaryLabel = v.getMessage(3);
                        }
                        }
                        } else if (fieldType == 0x72) {
                            limitValue = (int) child.getValue(1);
                        } else if (fieldType == 0x73) {
                if (child.getChildCount() > 0) {
                    TxNode pairs = child.getChild(0);
                    idNode = pairs;
                                // A fresh table replaces the old one even when pairs is null. Each
                                // index j maps value j to message j, and a repeated key keeps the
                                // later message.
                                idToString = new Hashtable();
                    if (pairs != null) {
                        for (int j = 0; j < pairs.getValueCount(); j++) {
                            int key = (int) pairs.getValue(j);
                            String val = pairs.getMessage(j);
                                idToString.put(new Integer(key), val);
                        }
                    }
                }
                    } else if (fieldType == 0xa1) {
                            extraText = child.getMessage(0);
                        } else if (fieldType == 0xbe) {
                            splashVersion = child.getMessage(0);
                            trailerNode = child;
                        } else if (fieldType == 0xd3) {
                            fallbackText = child.getMessage(0);
                        }
                }
            }
        }
    }

    /**
     * Numbers go as decimal text: coordA 12, coordB 3 and dispatchCode 7 give the parameters "12",
     * "3", "7", then text.
     */
    public final void sendTimedNotice(long coordA, int coordB, int dispatchCode, String text) {
        sendRequestFull(0x19e, new String[]{(new Long(coordA).toString()), coordB + "", dispatchCode + "", text}, null, null, 0);
    }
}
