/*
 * Builds a write request from nine caller lists and parses the server's reply into the vectors
 * held here. encodeRoot packs the lists into three sections, each starting with a section tag and
 * the ticket and then holding one tagged wrapper per non-empty list, and sends them under command
 * 413. handleResponse reads each reply child's id and result, keeps the status of the child whose
 * id matches the reply's command id, and for result 64 fills vectors by id: 413 through
 * dispatchResponseField, 412 into typeDescriptors and typeEntries, 411 into descriptors. maxSeq is
 * static, so every instance shares it.
 */
package unnamed;

import java.util.Vector;

public final class StateEncoder extends AbstractServerRequest {
    public static final int WRITE_REQ_ID = 413;

    public static final int WRITE_RESP_ID = 413;
    public static final int SEND_RESP_ID = 412;
    public static final int PUSH_RESP_ID = 411;

    /**
     * A child's result value must equal this before its content is parsed.
     */
    static final int TAG_READ_RESULT = 64;

    static final int TAG_REQ_VALUES = 112;

    static final int TAG_PULL_RESPONSE_BATCH = 195;
    static final int TAG_RESPONSE_BATCH = 164;
    static final int TAG_REQ_UPDATE = 111;

    static final int TAG_PULL_RESPONSE_FAVORITE = 199;

    static final int TAG_RESPONSE_GROUP_A = 110;
    static final int TAG_RESPONSE_GROUP_B = 116;
    static final int TAG_RESPONSE_GROUP_C = 109;

    static final int TAG_RESPONSE_FRAME = 108;
    static final int TAG_RESPONSE_BLOCK_A = 106;
    static final int TAG_RESPONSE_BLOCK_B = 107;

    static final int TAG_RESPONSE_ITEM_A = 165;
    static final int TAG_RESPONSE_ITEM_B = 166;
    static final int TAG_RESPONSE_ITEM_C = 167;

    public Vector frames = new Vector();
    public Vector soundEntries = new Vector();
    public Vector tiles = new Vector();
    public Vector timers = new Vector();
    public Vector timerEvents = new Vector();
    public Vector tickEvents = new Vector();
    public Vector spriteNodes = new Vector();
    public Vector animNodes = new Vector();
    public Vector cueNodes = new Vector();
    public Vector descriptors = new Vector();
    public Vector typeDescriptors = new Vector();
    public Vector typeEntries = new Vector();
    public Vector overflowA = new Vector();
    public Vector overflowB = new Vector();
    public Vector overflowC = new Vector();

    /**
     * Starts at -1, so any non-negative sequence replaces it; reset does not clear it.
     */
    public static long maxSeq = -1L;

    public StateEncoder(ResponseHandler callback, AppInfo app) {
        super(callback, app);
    }

    /**
     * Empties every result vector after the base reset; the static maxSeq is kept.
     */
    public final void reset() {
        super.reset();
        AbstractServerRequest.clearVector(frames);
        AbstractServerRequest.clearVector(soundEntries);
        AbstractServerRequest.clearVector(tiles);
        AbstractServerRequest.clearVector(timers);
        AbstractServerRequest.clearVector(timerEvents);
        AbstractServerRequest.clearVector(tickEvents);
        AbstractServerRequest.clearVector(spriteNodes);
        AbstractServerRequest.clearVector(animNodes);
        AbstractServerRequest.clearVector(cueNodes);
        AbstractServerRequest.clearVector(descriptors);
        AbstractServerRequest.clearVector(typeDescriptors);
        AbstractServerRequest.clearVector(typeEntries);
        AbstractServerRequest.clearVector(overflowA);
        AbstractServerRequest.clearVector(overflowB);
        AbstractServerRequest.clearVector(overflowC);
    }

    /**
     * Each argument goes under a fixed tag: typeCat 110, typeTimer 116, typeEvent 109 in section
     * 111; soundEntry 165, blockB 167, blockA 166 in section 164; sprites 108, cues 106,
     * animations 107 in section 112.
     */
    public final void encodeRoot(long ticket, Vector sprites,
            Vector animations, Vector cues, Vector typeCat,
            Vector typeEvent, Vector typeTimer, Vector soundEntry,
            Vector blockA, Vector blockB) {
        TxNode timerNode = encodeTimer(ticket, typeCat, typeTimer, typeEvent);
        TxNode spriteNode = encodeSprite(ticket, soundEntry, blockB, blockA);
        TxNode frameNode = encodeFrame(ticket, sprites, cues, animations);
        // request carrying the three encoded sections
        TxNode[] kids = new TxNode[]{ frameNode, timerNode, spriteNode };
        // The sections are sent as children in the order frame, timer, sprite.
        sendRequestFull(WRITE_REQ_ID, null, kids, null, 0);
    }

    private TxNode encodeSprite(long ticket, Vector spriteA,
            Vector spriteB, Vector spriteC) {
        TxNode root = new TxNode();

        root.addValue((long) TAG_RESPONSE_BATCH);
        root.addValue(ticket);
        appendEntries(spriteA, root, TAG_RESPONSE_ITEM_A);
        appendEntries(spriteB, root, TAG_RESPONSE_ITEM_C);
        appendEntries(spriteC, root, TAG_RESPONSE_ITEM_B);

        return root;
    }

    private TxNode encodeTimer(long ticket, Vector list1, Vector list2,
            Vector list3) {
        TxNode root = new TxNode();

        root.addValue((long) TAG_REQ_UPDATE);
        root.addValue(ticket);
        StateEncoder.appendDescriptors(list1, root, TAG_RESPONSE_GROUP_A);
        StateEncoder.appendDescriptors(list2, root, TAG_RESPONSE_GROUP_B);
        StateEncoder.appendDescriptors(list3, root, TAG_RESPONSE_GROUP_C);
        return root;
    }

    private TxNode encodeFrame(long ticket, Vector list1, Vector list2,
            Vector list3) {
        TxNode root = new TxNode();

        root.addValue((long) TAG_REQ_VALUES);
        root.addValue(ticket);
        StateEncoder.appendDescriptors(list1, root, TAG_RESPONSE_FRAME);
        StateEncoder.appendDescriptors(list2, root, TAG_RESPONSE_BLOCK_A);
        StateEncoder.appendDescriptors(list3, root, TAG_RESPONSE_BLOCK_B);
        return root;
    }

    /**
     * A null or empty list adds no wrapper at all; every element must be a StoredRecord, or the
     * cast fails.
     */
    private static void appendEntries(Vector entries, TxNode parent,
            int tag) {
        if (entries != null && entries.size() > 0) {
            // a wrapper node carrying the tag, with each entry as a child
            TxNode wrapper;
            parent.addChild(wrapper = new TxNode());
            wrapper.addValue((long) tag);
            for (int i = 0; i < entries.size(); i++) {
                wrapper.addChild(((StoredRecord) entries.elementAt(i)).serialize());
            }
        }
    }

    /**
     * Same layout as appendEntries, but every element must be a Favorite.
     */
    private static void appendDescriptors(Vector descriptors, TxNode parent,
            int tag) {
        if (descriptors != null && descriptors.size() > 0) {
            // a wrapping node, then each entry serialized as a child
            TxNode wrapper;
            parent.addChild(wrapper = new TxNode());
            wrapper.addValue((long) tag);
            for (int i = 0; i < descriptors.size(); i++) {
                wrapper.addChild(((Favorite) descriptors.elementAt(i)).serialize());
            }
        }
    }

    /**
     * Handles a server response and fills the result vectors.
     *
     * @return status of the response matching the request's command id, 5 if there is no response
     */
    public final int handleResponse(TxNode prefix, TxNode suffix)
            throws Exception {
        // A missing reply returns 5 and leaves status and commandId unchanged.
        if (prefix == null) {
            return 5;
        }
        // first parent carries the command id of the response
        int responseNodeId = (int) suffix.getChild(0).getValue(0);
        // child node carries tag + status
        if (prefix.getChildCount() > 0) {
            for (int i = 0; i < prefix.getChildCount(); i++) {
                TxNode resp;
                // Each child holds its id as the second value and its result as the third.
                int id = (resp = prefix.getChild(i)).getSecondValue();
                int result = resp.getThirdValue();
                // If no child matches, status keeps its earlier value; if several match, the last
                // one wins.
                if (responseNodeId == id) {
                    super.commandId = id;
                    status = result;
                }
                // Parsing depends only on each child's own id and result, so a child whose id does
                // not match responseNodeId is still parsed when its result is 64.
                switch (id) {
                    case WRITE_RESP_ID:
                        if (result == StateEncoder.TAG_READ_RESULT) {
                            parseResponseFields(resp);
                        }
                        break;
                    case SEND_RESP_ID:
                        if (result == StateEncoder.TAG_READ_RESULT) {
                            parseTypeLists(resp);
                        }
                        break;
                    case PUSH_RESP_ID:
                        if (result == StateEncoder.TAG_READ_RESULT) {
                            parseOItems(resp);
                        }
                        break;
                }
            }
        }
        return status;
    }

    /**
     * Only sub-nodes tagged with one of the three section tags are read. The vectors are not
     * cleared here, so repeated replies add to them until reset.
     */
    private void parseResponseFields(TxNode node) {
        if (node == null || node.getChildCount() <= 0) {
            return;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            TxNode child;
            if ((child = node.getChild(i)).getValue(0) == (long) TAG_REQ_UPDATE
                    || (child.getValue(0) == (long) TAG_RESPONSE_BATCH)
                    || (child.getValue(0) == (long) TAG_REQ_VALUES)) {
                dispatchResponseField(child);
            }
        }
    }

    private void dispatchResponseField(TxNode node) {
        long seq;
        // The second value is the section's ticket; the largest one seen is kept, so after 5 and
        // then 3, maxSeq stays 5.
        if ((seq = node.getValue(1)) > StateEncoder.maxSeq) {
            StateEncoder.maxSeq = seq;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            TxNode child;
            // A group with no children is skipped even when its tag is known.
            if ((child = node.getChild(i)) != null
                    && child.getChildCount() > 0) {
                Vector target;
                // The target vector depends only on the group tag, not on the enclosing section.
                // Favorite groups set a target and fall through to readDescriptors below;
                // StoredRecord groups are read on the spot; unknown tags are skipped.
                switch ((int) child.getValue(0)) {
                    case TAG_RESPONSE_GROUP_A:
                        target = this.timers;
                        break;
                    case TAG_RESPONSE_GROUP_B:
                        target = StateEncoder.this.tickEvents;
                        break;
                    case TAG_RESPONSE_GROUP_C:
                        target = StateEncoder.this.timerEvents;
                        break;
                    case TAG_RESPONSE_FRAME:
                        target = StateEncoder.this.frames;
                        break;
                    case TAG_RESPONSE_BLOCK_A:
                        target = StateEncoder.this.tiles;
                        break;
                    case TAG_RESPONSE_BLOCK_B:
                        target = StateEncoder.this.soundEntries;
                        break;
                    case TAG_RESPONSE_ITEM_A:
                        StateEncoder.readEntries(this.spriteNodes, child);
                        continue;
                    case TAG_RESPONSE_ITEM_B:
                        StateEncoder.readEntries(this.animNodes, child);
                        continue;
                    case TAG_RESPONSE_ITEM_C:
                        StateEncoder.readEntries(this.cueNodes, child);
                        continue;
                    default:
                        continue;
                }
                StateEncoder.readDescriptors(target, child);
            }
        }
    }

    /**
     * Each child is decoded as a Favorite and appended in reply order.
     */
    private static void readDescriptors(Vector target, TxNode node) {
        if (node != null && node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                target.addElement(Favorite.deserialize(node.getChild(i)));
            }
        }
    }

    /**
     * Each child is decoded as a StoredRecord and appended in reply order.
     */
    private static void readEntries(Vector target, TxNode node) {
        if (node != null && node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                target.addElement(StoredRecord.deserialize(node.getChild(i)));
            }
        }
    }

    private void parseTypeLists(TxNode node) {
        if (node == null || node.getChildCount() <= 0) {
            return;
        }
        // Both lists are cleared first, so each reply replaces their content rather than adding to
        // it.
        AbstractServerRequest.clearVector(this.typeDescriptors);
        AbstractServerRequest.clearVector(typeEntries);
        for (int i = 0; i < node.getChildCount(); i++) {
            TxNode child;
            Object entry;
            Vector target;
            // Tag 199 gives a Favorite and tag 195 a StoredRecord; the whole child, with its tag
            // value, is handed to deserialize, and other tags are ignored.
            if ((child = node.getChild(i)).getValue(0) == (long) TAG_PULL_RESPONSE_FAVORITE) {
                entry = Favorite.deserialize(node.getChild(i));
                target = this.typeDescriptors;
            } else if (child.getValue(0) == (long) TAG_PULL_RESPONSE_BATCH) {
                entry = StoredRecord.deserialize(node.getChild(i));
                target = typeEntries;
            } else {
                continue;
            }
            target.addElement(entry);
        }
    }

    private void parseOItems(TxNode node) {
        if (node == null || node.getChildCount() <= 0) {
            return;
        }
        // The list is cleared first, then every child is decoded as a Favorite with no tag check.
        AbstractServerRequest.clearVector(this.descriptors);
        for (int i = 0; i < node.getChildCount(); i++) {
            Favorite descriptor = Favorite.deserialize(node.getChild(i));
            descriptors.addElement(descriptor);
        }
    }
}
