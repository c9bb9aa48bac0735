/*
 * Sends numbered commands through AbstractServerRequest and turns the reply tree into public
 * fields. Each send method only chooses a command number and builds the string parameters.
 * handleResponse walks the reply entries, records the id and status of the entry answering the
 * request, and fills url, httpUrl, text, dataElement and the flags according to each entry's id.
 * reset clears the flags and httpUrl but leaves url, text and dataElement with their last values.
 */
package unnamed;

public final class ResponseParser extends AbstractServerRequest {
    public String url;
    public boolean finished = false;
    public boolean reloadRequired = false;
    public boolean hasEndMarker = false;
    public TxNode dataElement = null;
    public String httpUrl = null;
    public String text = "";

    public ResponseParser(ResponseHandler handler, AppInfo info) {
        super(handler, info);
    }

    public final void reset() {
        super.reset();
        this.finished = false;
        this.reloadRequired = false;
        this.hasEndMarker = false;
        this.httpUrl = null;
    }

    public final void sendMultiple(String first, String second, String third, String fourth) {
        this.sendRequest(1, new String[]{first, second, third, fourth});
    }

    public final void sendSingle(String value) {
        this.sendRequest(2, new String[]{value});
    }

    /**
     * Parameters hold every id as a string first and then every value, so ids {7, 9} with values
     * {"a", "b"} send {"7", "9", "a", "b"}. values must be at least as long as ids.
     */
    public final void sendIndexed(int[] ids, String[] values) {
        int count;
        String[] params = new String[(count = ids.length) << 1];

        for(int index = 0; index < count; ++index) {
            params[index] = ids[index] + "";
            params[count + index] = values[index];
        }

        this.sendRequest(3, params);
    }

    public final void clearResponseState() {
        this.sendRequest(111, (String[])null);
    }

    public final void sendClear() {
        this.sendRequest(501, (String[])null);
    }

    public final void sendSync() {
        this.sendRequest(416, (String[])null);
    }

    /**
     * Returns 5 for a null reply; otherwise it returns the superclass status as the entries left
     * it, unchanged when no entry sets it. Each entry carries its id as its second value and its
     * status as its third, and on a status other than 64 its messages go to url.
     */
    public final int handleResponse(TxNode response, TxNode request) {
        if (response == null) {
            return 5;
        } else {
            // The command number that was sent is read back from the first value of the request's
            // first child.
            int requestedId = (int)request.getChild(0).getValue(0);
            if (response.getChildCount() > 0) {
                for(int index = 0; index < response.getChildCount(); ++index) {
                    TxNode entry = response.getChild(index);
                    int entryId = entry.getSecondValue();
                    int entryStatus = entry.getThirdValue();
                    if (requestedId == entryId) {
                        super.commandId = entryId;
                        super.status = entryStatus;
                    }

                    // Entries with id 416, 1, 2, 3 or 301 end the loop, so later entries, the end
                    // marker included, are not read. Ids 300, 302, 501 and all others let the loop
                    // continue.
                    if (entryId == 416) {
                        if (entryStatus == 64) {
                            int groupCount = entry.getChildCount();

                            for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                                TxNode group;
                                int itemCount = (group = entry.getChild(groupIndex)).getChildCount();

                                for(int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                                    TxNode item;
                                    // When several items have first value 4, the last one found is
                                    // kept.
                                    if ((item = group.getChild(itemIndex)).getValue(0) == 4L) {
                                        this.dataElement = item;
                                    }
                                }
                            }
                        }

                        break;
                    }

                    if (entryId == 1) {
                        if (entryStatus != 64) {
                            if (entry.getMessageCount() > 0) {
                                this.url = entry.getMessage(0);
                            }

                            String link;
                            // httpUrl is set only when a second message starts with http in any
                            // letter case.
                            if (entry.getMessageCount() > 1 && (link = entry.getMessage(1)) != null && link.toLowerCase().startsWith("http")) {
                                this.httpUrl = entry.getMessage(1);
                            }

                            break;
                        }

                        if (entry.getValueCount() > 3 && entry.getValue(3) == 1L) {
                        }

                        break;
                    }

                    if (entryId == 2 || entryId == 3) {
                        if (entryStatus != 64) {
                            if (entry.getMessageCount() > 0) {
                                this.url = entry.getMessage(0);
                            }
                            break;
                        }

                        // On status 64, id 2 sets finished and id 3 sets reloadRequired; neither
                        // flag is cleared here, only by reset.
                        if (entryId == 2) {
                            this.finished = true;
                            break;
                        }

                        if (entryId == 3) {
                            this.reloadRequired = true;
                        }
                        break;
                    }

                    if (entryId == 301) {
                        super.commandId = entryId;
                        super.status = entryStatus;
                        if (entryStatus != 64) {
                            // A non-null second message becomes url; otherwise the first message
                            // is used.
                            if (entry.getMessageCount() > 1 && entry.getMessage(1) != null) {
                                entry.getMessage(0);
                                this.url = entry.getMessage(1);
                                break;
                            }

                            this.url = entry.getMessage(0);
                            break;
                        }

                        if (64 == super.status && entry.getChildCount() > 0) {
                            entry.getChild(0);
                        }
                        break;
                    }

                    if (entryId == 302) {
                        super.commandId = entryId;
                        super.status = entryStatus;
                        if (entryStatus != 64) {
                            if (entry.getMessageCount() > 0) {
                                this.url = entry.getMessage(0);
                            }

                            // A 302 entry with a status other than 64 always leaves status 65,
                            // whatever code it carried.
                            super.status = 65;
                        } else if (64 == super.status) {
                            entry.getMessage(0);
                        }
                    } else if (entryId == 300) {
                        super.commandId = entryId;
                        super.status = entryStatus;
                        if (entryStatus == 64) {
                            entry.getChild(0);
                        }
                    } else if (entryId == 501) {
                        super.commandId = entryId;
                        super.status = entryStatus;
                        if (entryStatus == 64) {
                            TxNode body;
                            // text comes from the first message of the first child and keeps its
                            // old value when that child or message is missing.
                            if ((body = entry.getChild(0)) != null && body.getMessageCount() > 0) {
                                this.text = body.getMessage(0);
                            }
                        } else if (entryStatus != 64 && entry.getMessageCount() > 0) {
                            this.url = entry.getMessage(0);
                        }
                    }

                    // An entry of type 37 marks the end of the response and counts as success
                    if (entry.getFirstValue() == 37) {
                        this.hasEndMarker = true;
                        super.status = 64;
                    }
                }
            }

            return super.status;
        }
    }
}
