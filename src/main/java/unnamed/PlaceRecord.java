/*
 * Holds a place's rating data plus a table of typed extras, and converts it to and from a TxNode
 * tree. serialize writes a node tagged 196 with six numbers in fixed positions, the store record
 * as child 0 and, when extras exist, a child tagged 252 holding one node per extra; deserialize
 * reads the same layout back and rebuilds the extras through putExtra. The type codes from typeOf
 * are shared by both directions, so they must stay in step with both switch statements.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * POI rating information.
 */
public final class PlaceRecord {
    /** Store info. */
    public StoreInfo store = new StoreInfo();
    /** Average rating. */
    public int rating;
    /** Number of ratings. */
    public int reviewCount;
    /** Whether rating is enabled. */
    public boolean hasRating;
    /** Whether user has rated. */
    public boolean alreadyRated;
    /** Rating time. */
    public long timeMillis = 0;
    /** The POI's id: its store's id. */
    public long id = -1;
    /** Popularity points (tenths), as the server sends them. */
    public int points;
    /** Set when the user picked this place from a result list. */
    public boolean selected;
    
    /** Extras hashtable. */
    private Hashtable extras;

    /**
     * Serialize to address list.
     * @return Record
     */
    public final TxNode serialize() {
        TxNode servicePoints = new TxNode();
        // Position matters: deserialize reads values 1 to 6 in exactly this order after checking
        // this tag.
        servicePoints.addValue(196L);
        servicePoints.addValue(rating);
        servicePoints.addValue(hasRating ? 1 : 0);
        servicePoints.addValue(alreadyRated ? 1 : 0);
        servicePoints.addValue(timeMillis);
        servicePoints.addValue(reviewCount);
        servicePoints.addValue(points);
        servicePoints.addChild(store.toRecord());
        // An extras table that exists but is empty still writes an empty 252 child, which
        // deserialize treats the same as no extras.
        if (extras != null) {
            TxNode extrasList = new TxNode();
            extrasList.addValue(252L);
            servicePoints.addChild(extrasList);

            Enumeration enumeration = extras.keys();
            // Hashtable keys come back in no fixed order, so the order of extra nodes can differ
            // between runs.
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                TxNode eachItem = new TxNode();
                Object value = extras.get(key);
                int type = typeOf(value);
                // Values of any other class get -1 and are left out, so they don't survive a round
                // trip.
                if (type != -1) {
                    // Each extra node carries the key as message 0 and the type code as value 0;
                    // the payload follows as value 1, message 1 or the binary field, depending on
                    // the type.
                    eachItem.addMessage(key);
                    eachItem.addValue(type);

                    switch (type) {
                        case 0:
                            eachItem.addValue(((Boolean) value).booleanValue() ? 1 : 0);
                            break;
                        case 1:
                            eachItem.addValue(((Integer) value).intValue());
                            break;
                        case 2:
                            eachItem.addValue(((Long) value).longValue());
                            break;
                        case 3:
                            eachItem.addMessage((String) value);
                            break;
                        case 4:
                            eachItem.binary = (byte[]) value;
                            break;
                    }

                    extrasList.addChild(eachItem);
                }
            }
        }

        return servicePoints;
    }

    /**
     * Deserialize from address list.
     * @param servicePoints Record
     * @return PoiRating
     */
    public static PlaceRecord deserialize(TxNode servicePoints) {
        // Stays null for a null node or one whose first value isn't 196.
        PlaceRecord result = null;

        if (servicePoints != null) {
            if (servicePoints.getValue(0) == 196L) {
                result = new PlaceRecord();
                result.rating = (int) servicePoints.getValue(1);
                // Only exactly 1 reads as true; any other number is false.
                result.hasRating = (int) servicePoints.getValue(2) == 1 ? true : false;
                result.alreadyRated = (int) servicePoints.getValue(3) == 1 ? true : false;
                result.timeMillis = servicePoints.getValue(4);
                result.reviewCount = (int) servicePoints.getValue(5);
                result.points = (int) servicePoints.getValue(6);
                result.store = new StoreInfo(servicePoints.getChild(0));
                // id isn't written by serialize; here it is taken from the store record's id.
                result.id = result.store.storeId;

                TxNode extrasList = null;

                // Children after the store are scanned for the first one whose value 0 is 252;
                // later 252 children are ignored.
                for (int i = 1; i < servicePoints.getChildCount(); i++) {
                    if (servicePoints.getChild(i) != null
                            && servicePoints.getChild(i).getValueCount() > 0
                            && servicePoints.getChild(i).getValue(0) == 252L) {
                        extrasList = servicePoints.getChild(i);
                        break;
                    }
                }

                // Without a usable extras list the extras table stays null, so toString and a
                // later serialize skip extras.
                if (extrasList == null || extrasList.getChildCount() == 0) {
                    return result;
                }

                result.extras = new Hashtable();

                for (int i = 0; i < extrasList.getChildCount(); i++) {
                    TxNode eachItem = extrasList.getChild(i);
                    // Nodes without a key message or a type value are skipped.
                    if (eachItem.getMessageCount() > 0 && eachItem.getValueCount() > 0) {
                        String key = eachItem.getMessage(0);
                        Object value = null;

                        int type = (int) eachItem.getValue(0);
                        // Each case needs its payload in the slot serialize uses for that type;
                        // when it is missing, or the type code is unknown, continue drops just
                        // this entry and moves to the next.
                        switch (type) {
                            case 0:
                                if (eachItem.getValueCount() > 1) {
                                    int v = (int) eachItem.getValue(1);
                                    value = new Boolean(v == 1 ? true : false);
                                } else {
                                    continue;
                                }
                                break;
                            case 1:
                                if (eachItem.getValueCount() > 1) {
                                    int v = (int) eachItem.getValue(1);
                                    value = new Integer(v);
                                } else {
                                    continue;
                                }
                                break;
                            case 2:
                                if (eachItem.getValueCount() > 1) {
                                    long v = eachItem.getValue(1);
                                    value = new Long(v);
                                } else {
                                    continue;
                                }
                                break;
                            case 3:
                                if (eachItem.getMessageCount() > 1) {
                                    value = eachItem.getMessage(1);
                                } else {
                                    continue;
                                }
                                break;
                            case 4:
                                if (eachItem.binary != null) {
                                    value = eachItem.binary;
                                } else {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }

                        // extras already exists here, so putExtra only adds to it.
                        result.putExtra(key, value);
                    }
                }
            }
        }

        return result;
    }

    /** The same as deserialize: search results come in this form. */
    public static PlaceRecord fromNode(TxNode node) {
        return deserialize(node);
    }

    /**
     * Put extra.
     * @param key Key
     * @param value Value
     */
    private void putExtra(String key, Object value) {
        // A null key is dropped, since Hashtable can't hold it.
        if (key == null) {
            return;
        }

        if (extras == null) {
            extras = new Hashtable();
        }

        // A null value is never stored.
        if (value == null) {
            if (extras.contains(key)) {
                extras.remove(key);
            }
        } else {
            extras.put(key, value);
        }
    }

    /**
     * Get type of object.
     * @param o Object
     * @return Type code
     */
    private static int typeOf(Object o) {
        // These codes are written into serialized extra nodes, so renumbering them breaks reading
        // nodes written with the old codes.
        if (o instanceof Boolean) {
            return 0;
        } else if (o instanceof Integer) {
            return 1;
        } else if (o instanceof Long) {
            return 2;
        } else if (o instanceof String) {
            return 3;
        } else if (o instanceof byte[]) {
            return 4;
        }
        return -1;
    }

    /**
     * To string.
     * @return String
     */
    public final String toString() {
        StringBuffer bf = new StringBuffer();
        // Only the store, average rating and the two flags appear; times, counts and points are
        // left out.
        bf.append("bizPoi:");
        if (store != null) {
            bf.append(store.toString());
        }
        bf.append("&avgRating:" + rating + "&isRatingEnable:" + hasRating
                + "&hasUserRatedThisPoi:" + alreadyRated);
        if (extras != null) {
            Enumeration enumeration = extras.keys();

            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                Object value = extras.get(key);
                // Extras are appended with no separator between entries.
                bf.append("key:" + key + ", value:" + value);
            }
        }

        return bf.toString();
    }
}
