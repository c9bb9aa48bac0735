/*
 * Turns item and summary descriptions into flat Vectors of DataRecord parts. encodeItems and
 * encodeSummary first build a TxNode tree in which each node holds the pair 0x21 and a code, with
 * -2 standing for the number and -1 for a node that adds only its binary data. collectParts then
 * walks that tree depth-first, and addPart turns each node into a record by index, a record with
 * binary data, or, for -2, the records encodeNumber spells out. encodeNumber scales the value with
 * the constant set picked by index and writes it through encodeHundreds and encodeTens. Some
 * subtrees are parsed from records read from PreferenceStore.
 */
package unnamed;

import java.util.Vector;

/**
 * Builds token sequences for items and numbers.
 */
public class NumberEncoder {

    /**
     * Each of the three arrays has two entries, and encodeNumber's index picks the same position
     * in all of them, so only 0 and 1 are valid indexes.
     */
    private static final int[] scalers;
    private static final int[] multipliers;
    private static final int[] offsets;

    static {
        offsets = new int[]{0x32, 0x108};
        multipliers = new int[]{0x239f, 0x74df};
        scalers = new int[]{0xa4, 0x1f};
    }

    /**
     * When root is null or has type 0, tree stays null and collectParts returns an empty Vector. A
     * type other than 1 puts 0x1ea, the number, and 0x1ed ahead of the root's code.
     */
    public final Vector encodeItems(Item root, Item target, Item fallback, byte type, long number, int index) throws Exception {
        // Add the root item header
        TxNode tree = null;
        if (root != null) {
            tree = new TxNode();
            tree.addValue(0x21);
            tree.addValue(-1);

            int rootType = root.type;
            if (rootType != 0) {
                if (isNotOne(type, root)) {
                    TxNode child = new TxNode();
                    child.addValue(0x21);
                    child.addValue(0x1ea);
                    tree.addChild(child);

                    child = new TxNode();
                    child.addValue(0x21);
                    child.addValue(-2);
                    tree.addChild(child);

                    child = new TxNode();
                    child.addValue(0x21);
                    child.addValue(0x1ed);
                    tree.addChild(child);
                }

                // Add the optional reference
                TxNode refData = null;
                // When true, the reference comes from root's first id here; when false, it comes
                // from target's first id in the variant branch below.
                boolean useRef = isAttributeShown(root, target);
                if (useRef) {
                    refData = loadPluralForm(root, target, useRef);
                }

                if (isEnabled(root)) {
                    TxNode child = new TxNode();
                    child.addValue(0x21);
                    // Whether a reference was found picks the form. For example, type 10 becomes
                    // 11 with a reference and stays 10 without one.
                    child.addValue(adjustForGender(root.type, refData != null));
                    tree.addChild(child);

                    // Add the modifiers for the root type
                    addOptionalMarker(root, tree);

                    // Add the optional reference
                    if (refData != null) {
                        tree.addChild(refData);
                    }

                    // Add the rest of the item subtree
                    if (root.variant == 1) {
                        if (target != null && target.type != 0) {
                            child = new TxNode();
                            child.addValue(0x21);
                            child.addValue(0x1e1);
                            tree.addChild(child);

                            // Cleared so that the root reference already added is not added twice.
                            // It is reloaded, from target, only when useRef is false.
                            refData = null;
                            if (!useRef) {
                                refData = loadPluralForm(root, target, useRef);
                            }
                            // isVisible returns true in this class. If it returns false,
                            // fallback's flags replace the target's code, and fallback must then
                            // be non-null.
                            if (isVisible(target)) {
                                child = new TxNode();
                                child.addValue(0x21);
                                child.addValue(adjustForGender(target.type, refData != null));
                                tree.addChild(child);

                                // Add the modifiers for the secondary type
                                addOptionalMarker(target, tree);
                            } else {
                                // Add flags for the secondary type
                                addFlags(fallback, tree);
                            }

                            // Add the optional reference
                            if (refData != null) {
                                tree.addChild(refData);
                            }
                        }
                    }
                } else {
                    // Add flags and reference for item
                    addSecondFlags(root, target, tree, useRef);
                }
            }
        }

        // Flatten item tree
        return collectParts(null, tree, number, index);
    }

    /**
     * Encode the summary row
     */
    public final Vector encodeSummary(byte stage, TxNode primary, byte level, TxNode secondary, int amount, int index, boolean isFinal) throws Exception {
        TxNode tree = null;
        // A zero or negative amount gives an empty Vector. Otherwise the order is the stage code,
        // 0x1eb, the amount as a number, the optional groups, the level entries, and the final
        // marker.
        if (amount > 0) {
            // Create the root element
            tree = new TxNode();
            tree.addValue(0x21);
            tree.addValue(-1);

            TxNode child = new TxNode();
            child.addValue(0x21);
            child.addValue(codeFor(stage));
            tree.addChild(child);

            child = new TxNode();
            child.addValue(0x21);
            child.addValue(0x1eb);
            tree.addChild(child);

            child = new TxNode();
            child.addValue(0x21);
            child.addValue(-2);
            tree.addChild(child);

            // Optional primary grouping string
            if (primary != null && primary.getChildCount() > 0) {
                child = new TxNode();
                child.addValue(0x21);
                child.addValue(0x1e0);
                tree.addChild(child);
                tree.addChild(primary);
            }

            // Optional secondary grouping string
            if (secondary != null && secondary.getChildCount() > 0) {
                child = new TxNode();
                child.addValue(0x21);
                child.addValue(0x1e3);
                tree.addChild(child);

                // The pair is appended to the caller's node in place. Passing the same node again
                // appends another pair.
                secondary.addValue(0x21);
                secondary.addValue(-1); // anchor

                tree.addChild(secondary);
            }

            // Add the level entries
            if (level > 0) {
                // level is a byte, so this block sees 1 to 127. Level 1 gives 501 then 0x295.
                // Levels 2 to 99 give 500+level then 0x291, e.g. 7 gives 507 and 0x291. Levels 100
                // to 127 drop the 500+level node and give only 0x294. Each case ends with 0x28b.
                child = new TxNode();
                child.addValue(0x21);
                child.addValue(500 + level);

                if (level == 1) {
                    tree.addChild(child);

                    child = new TxNode();
                    child.addValue(0x21);
                    int code = 0x295;
                    child.addValue(code);
                } else if (level > 99) {
                    child = new TxNode();
                    child.addValue(0x21);
                    int code = 0x294;
                    child.addValue(code);
                } else {
                    tree.addChild(child);

                    child = new TxNode();
                    child.addValue(0x21);
                    int code = 0x291;
                    child.addValue(code);
                }
                tree.addChild(child);

                child = new TxNode();
                child.addValue(0x21);
                child.addValue(0x28b);
                tree.addChild(child);
            }

            // Add the final marker
            if (isFinal) {
                child = new TxNode();
                child.addValue(0x21);
                child.addValue(0x293);
                tree.addChild(child);
            }
        }

        // Flatten item tree
        if (tree != null) {
            return collectParts(null, tree, (long) amount, index);
        } else {
            return new Vector();
        }
    }


    /**
     * Stages 1 to 5 map to their own codes. Any other value, including 0 and negatives, maps to
     * 0x290.
     */
    private static int codeFor(byte stage) {
        int code;
        switch (stage) {
            case 1:
                code = 0x28a;
                break;
            case 2:
                code = 0x28c;
                break;
            case 3:
                code = 0x28d;
                break;
            case 4:
                code = 0x28e;
                break;
            case 5:
                code = 0x28f;
                break;
            default:
                code = 0x290;
                break;
        }
        return code;
    }

    /**
     * Emits the header's part, then parent's part, then each child's parts in child order,
     * recursing into grandchildren. A node whose first value is 0x2b adds no part of its own, but
     * its children are still visited. total and index reach every number node unchanged.
     */
    public final Vector collectParts(TxNode header, TxNode parent, long total, int index) throws Exception {
        Vector result = new Vector();
        TxNode child = null;

        // Write the header string
        if (header != null) {
            addPart(result, header, total, index);
        }

        // Only parse the second node if parent is not an anchor
        if (parent != null && parent.getValue(0) != 0x2b) {
            addPart(result, parent, total, index);
        }

        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                if ((child = parent.getChild(i)) != null) {
                    Vector chv = collectParts(null, child, total, index);

                    // Append the child's parts
                    if (chv != null && chv.size() > 0) {
                        int cnt = chv.size();
                        for (int j = 0; j < cnt; j++) {
                            result.addElement(chv.elementAt(j));
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The node's second value decides the part. -2 expands total through encodeNumber, and any
     * value other than -1 becomes a record with that index. -1 becomes a record holding the node's
     * binary data, or adds nothing if there is none.
     */
    private void addPart(Vector result, TxNode node, long total, int index) throws Exception {
        int type;
        DataRecord next;
        if ((type = (int) node.getValue(1)) == -2) {
            encodeNumber(total, result, index);
            return;
        } else if (type != -1) {
            next = new DataRecord();
            next.index = type;
        } else if (node.binary != null) {
            next = new DataRecord();
            next.data = node.binary;
        } else {
            return;
        }

        result.addElement(next);
    }

    /**
     * 3 always becomes 2 and 5 becomes 6. The pairs 10/11 and 14/15 give the second member when
     * plural is true and the first when it is false, and 16 gives 15 or 14 the same way. Other
     * types pass through unchanged.
     */
    private static int adjustForGender(int type, boolean plural) {
        int result = type;
        switch (type) {
            case 3:
                result = 2;
                break;
            case 5:
                result = 6;
                break;
            case 10:
                result = plural ? 11 : type;
                break;
            case 11:
                result = plural ? type : 10;
                break;
            case 14:
                result = plural ? 15 : type;
                break;
            case 15:
                result = plural ? type : 14;
                break;
            case 16:
                result = plural ? 15 : 14;
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * background picks ra's first id when true and rc's first id when false. If that item or its
     * ids array is null, a null key is passed to read. Returns the stored bytes parsed from offset
     * 0, or null when read returns null.
     */
    private static TxNode loadPluralForm(Item ra, Item rc, boolean background) throws Exception {
        Integer key = null;
        if (background) {
            if (ra != null && ra.ids != null) {
                key = ra.ids[0];
            }
        } else if (rc != null && rc.ids != null) {
            key = rc.ids[0];
        }

        // Get the stored record
        byte[] data;
        if ((data = PreferenceStore.getInstance().store.read(key)) != null) {
            return TxNode.parse(data, 0);
        } else {
            return null;
        }
    }


    /**
     * ra must be non-null. Since && binds tighter than ||, the result is false when ra.variant is
     * 1, rc is non-null, and either ra's category is neither 1 nor 2 while rc's category is 1, or
     * ra has type 0x14 or 0x33. Every other case returns true.
     */
    private boolean isAttributeShown(Item ra, Item rc) throws Exception {
        boolean background = true;

        if (ra.variant == 1
                && rc != null
                && (ra.category != 1 && ra.category != 2
                && (rc != null && rc.category == 1) || hasBaseType(ra))) {
            background = false;
        }

        return background;
    }


    /**
     * Example at index 1 with value 1000: 1000*0x74df = 29919000; >>13 gives 3652; adding 0x108
     * gives 3916; multiplying by 0x1f gives 121396; >>14 gives 7. An index other than 0 or 1
     * throws ArrayIndexOutOfBoundsException.
     */
    public final void encodeNumber(long value, Vector parts, int index) throws Exception {
        // Scale the value with the fixed-point factors of the given unit
        long val = value * (long) multipliers[index];
        long div = val >> 13;
        long val2 = div + (long) offsets[index];

        // Scale again and clamp the lower bound to 1
        long mul = val2 * (long) scalers[index];
        val2 = mul >> 14;
        // A scaled result of 0 is written as 1. For example, index 0 with value 10 scales to 0.
        if (val2 == 0) {
            val2 = 1;
        }

        // Add the numbers to the string
        DataRecord storage = null;

        boolean tens = false;

        // Every digit but the last is encoded from val2/10, and the last digit is handled below.
        // Example: 157 gives div2 15, so 515 is written, then 0x1ec and 507.
        if (val2 > 9) {
            long div2 = val2 / 10;

            // From 10000 up, this writes 500 plus div2/1000, then 0x1f3, then the remainder below
            // 1000. Example: 123450 gives 512, 0x1f3, 503, 0x1f2, 540, 505. tens stays false here
            // because encodeHundreds' result is not kept.
            if (div2 > 999) {
                // Larger values
                long d2 = div2 / 1000;

                storage = new DataRecord();
                storage.index = (int) (500 + d2);
                parts.addElement(storage);
                storage = new DataRecord();
                storage.index = 0x1f3;
                parts.addElement(storage);
                long subval = div2 - (1000 * d2);

                if (subval > 99) {
                    encodeHundreds(subval, parts);
                } else if (subval > 0) {
                    encodeTens(subval, parts);
                }
            } else if (div2 > 99) {
                // Encode the hundreds and tens digits
                encodeHundreds(div2, parts);
            } else {
                // Encode the tens digit
                tens = encodeTens(div2, parts);
            }
        }

        // Encode the final digit
        long ones = 0;
        // The last digit is written only below 200 and only when non-zero, preceded by 0x1ec, and
        // writing it clears tens. From 200 up it is dropped, e.g. 345 gives only 530 and 504.
        if (val2 < 200
                && (ones = val2 % 10) != 0) {
            storage = new DataRecord();
            storage.index = 0x1ec;
            parts.addElement(storage);
            tens = false;

            storage = new DataRecord();
            storage.index = (int) (500 + ones);
            parts.addElement(storage);
        }


        storage = new DataRecord();
        // tens is true only when the last tens value encoded was exactly 1 and no last digit
        // followed. For example, 10 gives 501 then idsPrimary[index], while 12 gives 501, 0x1ec,
        // 502 then idsSecondary[index].
        int[] idList = tens ? UiConstants.idsPrimary : UiConstants.idsSecondary;
        int idIndex = index;
        int key = idList[idIndex];
        storage.index = key;
        parts.addElement(storage);
    }


    /**
     * Writes 500 plus the hundreds digit and 0x1f2, then the non-zero remainder through
     * encodeTens. Returns true only for a remainder of 1, e.g. 301 gives 503, 0x1f2, 501 and true.
     */
    public static boolean encodeHundreds(long var, Vector parts) throws Exception {
        long div = var / 100;
        DataRecord storage = new DataRecord();
        storage.index = (int) (500 + div);
        parts.addElement(storage);
        storage = new DataRecord();
        storage.index = 0x1f2;
        parts.addElement(storage);
        long moduli = var - (100 * div);
        boolean tens = moduli != 0 && encodeTens(moduli, parts);
        return tens;
    }


    /**
     * From 20 up, this writes the round tens (47 gives 540) and then any non-zero unit (507),
     * returning false. Below 20 the whole value is a single part, 500+var, and the result is true
     * only for 1.
     */
    public static boolean encodeTens(long var, Vector parts) throws Exception {
        boolean tens;
        DataRecord storage;
        long code;
        if (var >= 20) {
            long remain = var % 10;
            long val = var - remain;
            if (val != 0) {
                storage = new DataRecord();
                storage.index = (int) (500 + val);
                parts.addElement(storage);
            }
            if (remain == 0) {
                return false;
            }
            tens = false;
            storage = new DataRecord();
            code = 500 + remain;
            storage.index = (int) code;
            parts.addElement(storage);
        } else {
            tens = var == 1;

            storage = new DataRecord();
            code = 500 + var;
            storage.index = (int) code;
            parts.addElement(storage);
        }

        return tens;
    }

    public boolean isNotOne(byte ident, Item item) {
        if (ident != 1) {
            return true;
        }

        return false;
    }

    /**
     * Returns true for every item, so unless a subclass overrides it, encodeItems writes the
     * root's code and does not call addSecondFlags.
     */
    public boolean isEnabled(Item item) {
        return true;
    }

    public boolean isVisible(Item item) {
        return true;
    }

    /**
     * Add a flags string to a tree
     */
    public static void addFlags(Item fR, TxNode tree) {
        // fR must be non-null because its textIndex is read. A positive textIndex adds a node of
        // 500 plus it, e.g. 3 gives 503.
        TxNode flags = new TxNode();
        flags.addValue(0x21);
        int code = 0x42;
        flags.addValue(code);
        tree.addChild(flags);

        if (fR.textIndex > 0) {
            TxNode flag = new TxNode();
            flag.addValue(0x21);
            int var = 500 + fR.textIndex;
            flag.addValue(var);
            tree.addChild(flag);
        }
    }

    /**
     * Add the secondary flag node
     */
    public final void addSecondFlags(Item ra, Item rc, TxNode tree, boolean background) throws Exception {
        // base flags
        TxNode flags = new TxNode();
        // Builds the same nodes as addFlags but from rc, which must be non-null. A stored
        // reference keyed by rc's first id is added only when background is false and a record
        // exists.
        flags.addValue(0x21);
        int code = 0x42;
        flags.addValue(code);
        tree.addChild(flags);

        if (rc.textIndex > 0) {
            // add modifiers nodes
            TxNode flag = new TxNode();
            flag.addValue(0x21);
            int var = 500 + rc.textIndex;
            flag.addValue(var);
            tree.addChild(flag);
        }


        // Load the reference node
        TxNode mods = null;
        if (!background) {
            mods = loadPluralForm(ra, rc, background);
        }

        // Add the reference node
        if (mods != null) {
            tree.addChild(mods);
        }
    }

    /**
     * Add the modifier node
     */
    public final void addOptionalMarker(Item R, TxNode tree) {
        // Only types 0x15 and 0x34 with a positive textIndex add a node; other items leave the
        // tree unchanged.
        if (hasExtendedType(R)) {
            if (R.textIndex > 0) {
                // add modifiers string
                TxNode flag = new TxNode();
                flag.addValue(0x21);
                int var = 500 + R.textIndex;
                flag.addValue(var);
                tree.addChild(flag);
            }
        }
    }

    /**
     * See if item is an extended type
     *
     * @return true if this is an "advanced" type
     */
    public static boolean hasExtendedType(Item R) {
        if (R.type != 0x15 && R.type != 0x34) {
            return false;
        }

        return true;
    }

    /**
     * See if item is a base type
     *
     * @return true if this is a primary type
     */
    public static boolean hasBaseType(Item R) {
        if (R.type != 0x14 && R.type != 0x33) {
            return false;
        }

        return true;
    }
}
