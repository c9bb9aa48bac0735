/*
 * Manages three lists held in RecordCache: favorites, recent stops and label categories
 * (StoredRecord entries). Each mutator fetches a list, edits it and writes it back through the
 * matching setter. An item with a negative, locally issued id is removed outright; any other item
 * is only marked. Favorites use state 2 (skipped by every lookup), 1 for a local add and 3 for an
 * edit. Categories use flags 7 or 4, 1 and 2 in the same way. syncAll merges incoming lists, and
 * the reload and commit methods replace a list wholesale and set dirty.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public final class FavoritesManager {
    /**
     * Cap on the recent-stops length, enforced when saveFavorite inserts a new entry; the last
     * entry is dropped once the size passes it.
     */
    public static int maxCount = 100;
    public static int limit = 200;
    /**
     * Set by the reload and commit methods; nothing in this class clears it.
     */
    public static boolean dirty = false;
    /**
     * These counters only decrease, so each local item gets a distinct negative id (-1, then -2,
     * and so on). Removal code reads a negative id as permission to drop the item instead of
     * marking it. Each list has its own counter, so ids can repeat across lists.
     */
    private static long tempContactId = (long)0;
    private static long tempFavoriteId = (long)0;
    private static long tempPointId = (long)0;
    /**
     * Incremented before use, so the first generated name ends in 1.
     */
    private static int markCount = 0;

    /**
     * Gives the category a fresh negative timestamp as its local id and flags 1, then inserts it
     * in label order; always returns true.
     */
    public static boolean addContact(StoredRecord storedRecord) {
        Vector vector = RecordCache.getFavCategories();
        tempContactId = tempContactId - (long)1;
        storedRecord.timestamp = tempContactId;
        storedRecord.flags = (byte)1;
        FavoritesManager.insertContactSorted(storedRecord, vector);
        RecordCache.setFavCategories(vector);
        return true;
    }

    /**
     * Handles only the first visible category whose label matches, ignoring case, then strips that
     * label from every visible favorite. With bl true the category gets flags 7, and favorites
     * left with one label or none are dropped or hidden. With bl false the category gets flags 4,
     * and favorites are only marked edited.
     */
    public static void markContactDeleted(StoredRecord storedRecord, boolean bl) {
        StoredRecord storedRecord2;
        Favorite favorite;
        String string;
        int n;
        int n2;
        Vector vector = RecordCache.getFavCategories();
        for (n2 = 0; n2 < vector.size(); ++n2) {
            storedRecord2 = (StoredRecord)vector.elementAt(n2);
            if (storedRecord2.flags == 7 || storedRecord2.flags == 4 || !storedRecord2.label.equalsIgnoreCase(storedRecord.label)) continue;
            // A negative timestamp came from addContact, so the category is removed rather than
            // flagged.
            if (storedRecord2.timestamp < (long)0) {
                vector.removeElementAt(n2);
                break;
            }
            if (bl) {
                storedRecord2.flags = (byte)7;
                break;
            }
            storedRecord2.flags = (byte)4;
            break;
        }
        RecordCache.setFavCategories(vector);
        vector = RecordCache.getFavorites();
        // Walks backward so that removing the favorite at n2 does not skip the next one.
        for (n2 = vector.size() - 1; n2 >= 0; --n2) {
            favorite = (Favorite)vector.elementAt(n2);
            if (favorite.state == 2) continue;
            for (n = 0; n < favorite.labels.size(); ++n) {
                string = (String)favorite.labels.elementAt(n);
                if (!string.equalsIgnoreCase(storedRecord.label)) continue;
                favorite.labels.removeElementAt(n);
                if (bl) {
                    // With more than one label left the favorite stays. For example, [A, B, C]
                    // minus B leaves two labels, but [A, B] minus B leaves one, so the favorite is
                    // dropped or set to state 2.
                    if (favorite.labels.size() > 1) break;
                    if (favorite.id < (long)0) {
                        vector.removeElementAt(n2);
                        break;
                    }
                    favorite.state = 2;
                    break;
                }
                // State 1 is kept so a locally added favorite still counts as an add; any other
                // state becomes 3.
                if (favorite.state != 1) {
                    favorite.state = (byte)3;
                }
                break;
            }
        }
        RecordCache.setFavorites(vector);
    }

    /**
     * Replaces the old label with the new one in each visible favorite, re-inserting it so label
     * lists stay sorted. It then renames the first matching visible category and moves it to its
     * sorted place. The category list is written back only when a category matches.
     */
    public static void renameContact(StoredRecord storedRecord, String string) {
        int n;
        StoredRecord storedRecord2;
        Object object;
        Object object2;
        int n2 = 0;
        Vector vector = RecordCache.getFavorites();
        for (n = 0; n < vector.size(); ++n) {
            object2 = (Favorite)vector.elementAt(n);
            if (((Favorite)object2).state == 2) continue;
            for (n2 = 0; n2 < ((Favorite)object2).labels.size(); ++n2) {
                object = (String)((Favorite)object2).labels.elementAt(n2);
                if (!((String)object).equalsIgnoreCase(storedRecord.label)) continue;
                ((Favorite)object2).labels.removeElementAt(n2);
                FavoritesManager.insertStringSorted(string, ((Favorite)object2).labels);
                if (((Favorite)object2).state != 1) {
                    ((Favorite)object2).state = (byte)3;
                }
                break;
            }
        }
        RecordCache.setFavorites(vector);
        vector = RecordCache.getFavCategories();
        for (n = 0; n < vector.size(); ++n) {
            storedRecord2 = (StoredRecord)vector.elementAt(n);
            if (storedRecord2.flags == 7 || storedRecord2.flags == 4 || !storedRecord2.label.equalsIgnoreCase(storedRecord.label)) continue;
            // Removed before relabeling so that insertContactSorted places it by the new name.
            vector.removeElementAt(n);
            storedRecord2.label = string;
            if (storedRecord2.flags != 1) {
                storedRecord2.flags = (byte)2;
            }
            FavoritesManager.insertContactSorted(storedRecord2, vector);
            RecordCache.setFavCategories(vector);
            return;
        }
    }

    /**
     * Returns the favorites that carry the given label; for the general favorites label, the
     * visible categories come first. Empty favorite labels are filled in along the way through
     * syncLabelsOf.
     */
    public static Vector getItemsByName(String string) {
        Object object;
        int n;
        int n2;
        Vector vector = new Vector<Object>();
        Vector vector2;
        if (string.equals(UiConstants.favoritesLabel)) {
            vector2 = RecordCache.getFavCategories();
            for (n2 = 0; n2 < vector2.size(); ++n2) {
                object = (StoredRecord)vector2.elementAt(n2);
                if (((StoredRecord)object).flags == 7 || ((StoredRecord)object).flags == 4) continue;
                vector.addElement(object);
            }
        }
        vector2 = RecordCache.getFavorites();
        for (n2 = 0; n2 < vector2.size(); ++n2) {
            object = (Favorite)vector2.elementAt(n2);
            FavoritesManager.syncLabelsOf((Favorite)object);
            if (((Favorite)object).state == 2 || !FavoritesManager.hasLabel((Favorite)object, string)) continue;
            vector.addElement(vector2.elementAt(n2));
        }
        if (string.equals(UiConstants.favoritesLabel)) {
            int n3 = vector.size();
            n = vector2.size();
        }
        return vector;
    }

    /**
     * Fills an empty label from the attached record. Types 0 and 2 use the store name; other types
     * try the address name, then shortName, then fullName, taking the first non-empty one. A
     * non-empty label is left unchanged.
     */
    private static void syncLabelsOf(Favorite favorite) {
        if (favorite.type == 0 || favorite.type == 2) {
            if (favorite.label == null || favorite.label.length() == 0) {
                if (favorite.poi == null) return;
                favorite.label = favorite.poi.store.name;
            }
        } else if (favorite.label == null || favorite.label.length() == 0) {
            if (favorite.stop == null) return;
            favorite.label = favorite.stop.name;
            if (favorite.label == null || favorite.label.length() == 0) {
                favorite.label = favorite.stop.shortName;
            }
            if (favorite.label == null || favorite.label.length() == 0) {
                favorite.label = favorite.stop.fullName;
            }
        }
    }

    private static boolean hasLabel(Favorite favorite, String string) {
        int n = 0;
        while (n < favorite.labels.size()) {
            String string2 = (String)favorite.labels.elementAt(n);
            if (string2.equalsIgnoreCase(string)) {
                return true;
            }
            ++n;
        }
        return false;
    }

    /**
     * Inserts before the first entry whose lowercased label is equal or greater, which keeps
     * case-insensitive ascending order and puts a new equal label ahead of existing ones. For
     * example, "bob" goes into [Alice, Bob, Carl] at index 1. The list must already be sorted.
     */
    private static void insertContactSorted(StoredRecord storedRecord, Vector vector) {
        int n;
        String string = storedRecord.label.toLowerCase();
        for (n = 0; n < vector.size(); ++n) {
            StoredRecord storedRecord2 = (StoredRecord)vector.elementAt(n);
            int n2 = string.compareTo(storedRecord2.label.toLowerCase());
            if (n2 > 0) continue;
            vector.insertElementAt(storedRecord, n);
            return;
        }
        vector.addElement(storedRecord);
        return;
    }

    /**
     * Same ordering rule as insertContactSorted, keyed on the favorite label.
     */
    private static void insertFavoriteSorted(Favorite favorite, Vector vector) {
        int n;
        String string = favorite.label.toLowerCase();
        for (n = 0; n < vector.size(); ++n) {
            Favorite favorite2 = (Favorite)vector.elementAt(n);
            int n2 = string.compareTo(favorite2.label.toLowerCase());
            if (n2 > 0) continue;
            vector.insertElementAt(favorite, n);
            return;
        }
        vector.addElement(favorite);
        return;
    }

    /**
     * Same ordering rule for plain strings; duplicates are not checked, so inserting a label
     * already present adds a second copy.
     */
    public static void insertStringSorted(String string, Vector vector) {
        int n;
        String string2 = string.toLowerCase();
        for (n = 0; n < vector.size(); ++n) {
            String string3 = (String)vector.elementAt(n);
            int n2 = string2.compareTo(string3.toLowerCase());
            if (n2 > 0) continue;
            vector.insertElementAt(string, n);
            return;
        }
        vector.addElement(string);
        return;
    }

    /**
     * Only visible categories count, that is, flags other than 7 and 4.
     */
    public static boolean hasContact(String string) {
        int n;
        Vector vector = RecordCache.getFavCategories();
        for (n = 0; n < vector.size(); ++n) {
            StoredRecord storedRecord = (StoredRecord)vector.elementAt(n);
            if (storedRecord.flags == 7 || storedRecord.flags == 4 || !string.equalsIgnoreCase(storedRecord.label)) continue;
            return true;
        }
        return false;
    }

    /**
     * Matches the first visible favorite by label, ignoring case, not by identity or id. A
     * negative id means a local add, so the entry is removed; otherwise it is hidden with state 2.
     */
    public static void removeFavorite(Favorite favorite) {
        int n;
        Favorite favorite2;
        Vector vector = RecordCache.getFavorites();
        for (n = 0; n < vector.size(); ++n) {
            favorite2 = (Favorite)vector.elementAt(n);
            if (favorite2.state == 2 || !favorite.label.equalsIgnoreCase(favorite2.label)) continue;
            if (favorite2.id < (long)0) {
                vector.removeElementAt(n);
                break;
            }
            favorite2.state = 2;
            break;
        }
        RecordCache.setFavorites(vector);
    }

    public static boolean hasFavorite(String string) {
        int n;
        Vector vector = RecordCache.getFavorites();
        for (n = 0; n < vector.size(); ++n) {
            Favorite favorite = (Favorite)vector.elementAt(n);
            if (favorite.state == 2 || !string.equalsIgnoreCase(favorite.label)) continue;
            return true;
        }
        return false;
    }

    /**
     * Visible categories other than the received label, which reloadContacts puts first.
     */
    public static Vector getContacts() {
        int n;
        Vector vector = new Vector<Vector>();
        Vector vector2 = RecordCache.getFavCategories();
        for (n = 0; n < vector2.size(); ++n) {
            StoredRecord storedRecord = (StoredRecord)vector2.elementAt(n);
            if (storedRecord.flags == 7 || storedRecord.flags == 4 || storedRecord.label.equalsIgnoreCase(UiConstants.receivedLabel)) continue;
            vector.addElement(storedRecord);
        }
        return vector;
    }

    /**
     * Returns the labels other than the general favorites label. A favorite with no labels gets a
     * new list holding just that label and yields an empty result.
     */
    public static Vector getOtherLabels(Favorite favorite) {
        if (favorite.labels == null || favorite.labels.size() == 0) {
            favorite.labels = new Vector();
            favorite.labels.addElement(UiConstants.favoritesLabel);
            return new Vector();
        }
        Vector vector = new Vector<String>(favorite.labels.size() - 1);
        int n = 0;
        while (n < favorite.labels.size()) {
            String string = (String)favorite.labels.elementAt(n);
            if (!string.equalsIgnoreCase(UiConstants.favoritesLabel)) {
                vector.addElement(string);
            }
            ++n;
        }
        return vector;
    }

    /**
     * Marks the favorite as added with a new negative id and sorts it into favorites. A point type
     * is flagged alreadyRated when RecordCache already holds it among rated points.
     */
    public static void addFavorite(Favorite favorite) {
        Vector vector = RecordCache.getFavorites();
        favorite.state = (byte)1;
        favorite.id = tempFavoriteId = tempFavoriteId - (long)1;
        if ((favorite.type == 0 || favorite.type == 2) && RecordCache.containsRatedPoi(favorite.poi)) {
            favorite.poi.alreadyRated = true;
        }
        FavoritesManager.insertFavoriteSorted(favorite, vector);
        RecordCache.setFavorites(vector);
    }

    /**
     * Finds the stored entry by the passed favorite's current label, removes it, and inserts the
     * passed object under the new label, so the passed object replaces the stored one. Nothing
     * happens when no visible label matches.
     */
    public static void renameFavorite(Favorite favorite, String string) {
        int n;
        Favorite favorite2;
        Vector vector = RecordCache.getFavorites();
        for (n = 0; n < vector.size(); ++n) {
            favorite2 = (Favorite)vector.elementAt(n);
            if (favorite2.state == 2 || !favorite2.label.equalsIgnoreCase(favorite.label)) continue;
            vector.removeElementAt(n);
            favorite.label = string;
            if (favorite.state != 1) {
                favorite.state = (byte)3;
            }
            FavoritesManager.insertFavoriteSorted(favorite, vector);
            RecordCache.setFavorites(vector);
            return;
        }
    }

    /**
     * Rebuilds favorites from the incoming list: each entry gets the general label if missing,
     * state 0, and its sorted place.
     */
    public static void reloadFavorites(Vector vector) {
        int n;
        Favorite favorite;
        Vector vector2 = new Vector<Vector>();
        for (n = 0; n < vector.size(); ++n) {
            favorite = (Favorite)vector.elementAt(n);
            if (!FavoritesManager.hasLabel(favorite, UiConstants.favoritesLabel)) {
                FavoritesManager.insertStringSorted(UiConstants.favoritesLabel, favorite.labels);
            }
            favorite.state = 0;
            FavoritesManager.insertFavoriteSorted(favorite, vector2);
        }
        RecordCache.setFavorites(vector2);
        dirty = true;
    }

    /**
     * Starts with a generated received category (timestamp 0, kind 1), then adds incoming
     * categories except those of kind 1 or named like the received label, so that category appears
     * exactly once.
     */
    public static void reloadContacts(Vector vector) {
        int n;
        Vector vector2 = new Vector<Vector>(vector.size() + 1);
        StoredRecord storedRecord = new StoredRecord();
        storedRecord.timestamp = (long)0;
        storedRecord.kind = 1;
        storedRecord.label = UiConstants.receivedLabel;
        vector2.addElement(storedRecord);
        for (n = 0; n < vector.size(); ++n) {
            StoredRecord storedRecord2 = (StoredRecord)vector.elementAt(n);
            if (storedRecord2.kind == 1 || storedRecord2.label.equalsIgnoreCase(UiConstants.receivedLabel)) continue;
            storedRecord2.flags = 0;
            FavoritesManager.insertContactSorted(storedRecord2, vector2);
        }
        RecordCache.setFavCategories(vector2);
        dirty = true;
    }

    /**
     * Replaces recent stops with the given list in the given order, resetting each state to 0.
     */
    public static void commitFavorites(Vector vector) {
        int n;
        Vector vector2 = new Vector<Object>();
        for (n = 0; n < vector.size(); ++n) {
            Favorite favorite = (Favorite)vector.elementAt(n);
            favorite.state = 0;
            vector2.addElement(favorite);
        }
        RecordCache.setRecentStops(vector2);
        dirty = true;
    }

    /**
     * Visible recent stops, with empty labels filled from their record.
     */
    public static Vector getFavorites() {
        int n;
        Vector vector = RecordCache.getRecentStops();
        Vector vector2 = new Vector<Object>();
        for (n = 0; n < vector.size(); ++n) {
            Favorite favorite = (Favorite)vector.elementAt(n);
            if (favorite.state == 2) continue;
            FavoritesManager.syncLabelsOf(favorite);
            vector2.addElement(favorite);
        }
        return vector2;
    }

    /**
     * Puts a point at the front of recent stops. Types 0 and 1 are first converted to 2 and 3, the
     * form that isSameFavorite compares against list entries.
     */
    public static boolean saveFavorite(Favorite favorite) {
        Favorite moved;
        Vector target;
        if (favorite.type == 0) {
            favorite.type = 2;
        }
        if (favorite.type == 1) {
            favorite.type = 3;
        }
        int n = FavoritesManager.indexOfFavorite(favorite);
        Vector vector = RecordCache.getRecentStops();
        // New entry: state 1, a negative id, and index 0. If that raises the size past maxCount
        // (for example to 101), the last entry is removed.
        if (n == -1) {
            favorite.state = 1;
            favorite.id = tempPointId = tempPointId - (long)1;
            vector.insertElementAt(favorite, 0);
            int n2 = vector.size();
            if (n2 > maxCount) {
                vector.removeElementAt(n2 - 1);
            }
        } else {
            Favorite existing = (Favorite)vector.elementAt(n);
            // An existing entry still in state 1 moves to the front and takes the new label.
            if (existing.state == 1) {
                vector.removeElementAt(n);
                existing.label = favorite.label;
                target = vector;
                moved = existing;
            } else if (existing != favorite) {
                existing.state = (byte)2;
                favorite.state = (byte)1;
                favorite.id = tempPointId = tempPointId - (long)1;
                target = vector;
                moved = favorite;
            } else {
                vector.removeElementAt(n);
                target = vector;
                moved = favorite;
            }
            target.insertElementAt(moved, 0);
        }
        if ((favorite.type == 0 || favorite.type == 2) && RecordCache.containsRatedPoi(favorite.poi)) {
            favorite.poi.alreadyRated = true;
        }
        RecordCache.setRecentStops(vector);
        return true;
    }

    /**
     * Matches by content through isSameFavorite rather than by label. A local entry is dropped and
     * a stored one is hidden; the list is written back only on a match.
     */
    public static void removeMatchingFavorite(Favorite favorite) {
        int n;
        Favorite favorite2;
        Vector vector = RecordCache.getRecentStops();
        for (n = 0; n < vector.size(); ++n) {
            favorite2 = (Favorite)vector.elementAt(n);
            if (favorite2.state == 2 || !FavoritesManager.isSameFavorite(favorite2, favorite)) continue;
            if (favorite2.id < (long)0) {
                vector.removeElementAt(n);
            } else {
                favorite2.state = 2;
            }
            RecordCache.setRecentStops(vector);
            return;
        }
    }

    private static int indexOfFavorite(Favorite favorite) {
        int n;
        Favorite favorite2;
        Vector vector = RecordCache.getRecentStops();
        for (n = 0; n < vector.size(); ++n) {
            favorite2 = (Favorite)vector.elementAt(n);
            if (favorite2.state == 2 || !FavoritesManager.isSameFavorite(favorite2, favorite)) continue;
            return n;
        }
        return -1;
    }

    /**
     * Only type 2 compares point ids; every other type compares addresses with equals(other,
     * false). Both favorites must carry the record their type needs.
     */
    private static boolean isSameFavorite(Favorite favorite, Favorite favorite2) {
        if (favorite.type != favorite2.type) {
            return false;
        }
        if (favorite.type == 2) {
            if (favorite.poi.id == favorite2.poi.id) {
                return true;
            }
        } else if (favorite.stop.equals(favorite2.stop, false)) {
            return true;
        }
        return false;
    }

    /**
     * Merges favorites with the third and fourth lists, then categories with the fifth and sixth,
     * then recent stops with the first and second. In each pair, the first list holds entries to
     * add and the second holds ids to drop.
     */
    public static void syncAll(Vector vector, Vector vector2, Vector vector3, Vector vector4, Vector vector5, Vector vector6) {
        FavoritesManager.syncFavorites(vector3, vector4, true);
        FavoritesManager.syncContacts(vector5, vector6);
        FavoritesManager.syncFavorites(vector, vector2, false);
    }

    private static void syncFavorites(Vector vector, Vector vector2, boolean bl) {
        int n;
        Object object;
        int n2;
        Object object2;
        Long l;
        // Works in three passes. It collects the ids of the second list, then walks the local list
        // backward, keeping only state-0 entries whose id is not in that set. Finally it adds each
        // entry of the first list whose id was not kept. Example: local ids 5, 6 (both state 0)
        // and -1 (state 1), second list id 6, first list ids 5 and 7 leaves local entries 5 and 7.
        Vector vector3 = bl ? RecordCache.getFavorites() : RecordCache.getRecentStops();
        Hashtable<Long, Long> hashtable = new Hashtable<Long, Long>();
        Hashtable<Long, Long> hashtable2 = new Hashtable<Long, Long>();
        for (int n3 = 0; n3 < vector2.size(); ++n3) {
            object2 = (Favorite)vector2.elementAt(n3);
            l = new Long(((Favorite)object2).id);
            hashtable.put(l, l);
        }
        for (n2 = vector3.size() - 1; n2 >= 0; --n2) {
            object2 = (Favorite)vector3.elementAt(n2);
            l = new Long(((Favorite)object2).id);
            if (((Favorite)object2).state == 0 && !hashtable.containsKey(l)) {
                hashtable2.put(l, l);
                continue;
            }
            vector3.removeElementAt(n2);
        }
        for (n2 = 0; n2 < vector.size(); ++n2) {
            object2 = (Favorite)vector.elementAt(n2);
            ((Favorite)object2).state = 0;
            // Hashtable.contains checks values, but each key and value is the same Long here, so
            // it behaves like containsKey.
            if (hashtable2.contains(new Long(((Favorite)object2).id))) continue;
            // Favorites get the general label and a freshly sorted label list before their sorted
            // insert. Recent stops are prepended, so later entries of the first list end up nearer
            // the front.
            if (bl) {
                if (!FavoritesManager.hasLabel((Favorite)object2, UiConstants.favoritesLabel)) {
                    ((Favorite)object2).labels.addElement(UiConstants.favoritesLabel);
                }
                Vector sortedLabels = new Vector<String>();
                for (n = 0; n < ((Favorite)object2).labels.size(); ++n) {
                    object = (String)((Favorite)object2).labels.elementAt(n);
                    FavoritesManager.insertStringSorted((String)object, sortedLabels);
                }
                ((Favorite)object2).labels = sortedLabels;
                FavoritesManager.insertFavoriteSorted((Favorite)object2, vector3);
                continue;
            }
            vector3.insertElementAt(object2, 0);
        }
        if (bl) {
            RecordCache.setFavorites(vector3);
        } else {
            RecordCache.setRecentStops(vector3);
        }
    }

    /**
     * Same three passes as syncFavorites, applied to categories: keyed by timestamp, keeping flags
     * 0, and adding new categories in label order.
     */
    private static void syncContacts(Vector vector, Vector vector2) {
        int n;
        Object object;
        Long l;
        int n2;
        Vector vector3 = RecordCache.getFavCategories();
        Hashtable<Long, Long> hashtable = new Hashtable<Long, Long>();
        Hashtable<Long, Long> hashtable2 = new Hashtable<Long, Long>();
        for (n = 0; n < vector2.size(); ++n) {
            object = (StoredRecord)vector2.elementAt(n);
            l = new Long(((StoredRecord)object).timestamp);
            hashtable.put(l, l);
        }
        for (n2 = vector3.size() - 1; n2 >= 0; --n2) {
            object = (StoredRecord)vector3.elementAt(n2);
            l = new Long(((StoredRecord)object).timestamp);
            if (((StoredRecord)object).flags == 0 && !hashtable.containsKey(l)) {
                hashtable2.put(l, l);
                continue;
            }
            vector3.removeElementAt(n2);
        }
        for (n2 = 0; n2 < vector.size(); ++n2) {
            object = (StoredRecord)vector.elementAt(n2);
            ((StoredRecord)object).flags = 0;
            if (hashtable2.containsKey(new Long(((StoredRecord)object).timestamp))) continue;
            FavoritesManager.insertContactSorted((StoredRecord)object, vector3);
        }
        RecordCache.setFavCategories(vector3);
    }

    /**
     * Builds an unsaved favorite with id -1, the store name as label, and type 0 when bl is true,
     * otherwise 2.
     */
    public static Favorite newPoiFavorite(PlaceRecord placeRecord, boolean bl) {
        Favorite favorite = new Favorite();
        favorite.label = placeRecord.store.name;
        favorite.type = (byte)(bl ? 0 : 2);
        favorite.poi = placeRecord;
        favorite.id = -1;
        return favorite;
    }

    /** {@link #newPoiFavorite}, as the entry screens call it. */
    public static Favorite addFavorite(PlaceRecord placeRecord, boolean bl) {
        return newPoiFavorite(placeRecord, bl);
    }

    /** {@link #newStopFavorite}, as the entry screens call it. */
    public static Favorite addFavorite(Address address, boolean bl) {
        return newStopFavorite(address, bl);
    }

    /**
     * The label falls back from name to shortName to fullName; the type is 1 when bl is true,
     * otherwise 3.
     */
    public static Favorite newStopFavorite(Address address, boolean bl) {
        Favorite favorite = new Favorite();
        favorite.label = address.name;
        if (address.name == null || address.name.length() == 0) {
            favorite.label = address.shortName;
        }
        if (favorite.label == null || favorite.label.length() == 0) {
            favorite.label = address.fullName;
        }
        favorite.type = bl ? (byte)1 : 3;
        favorite.stop = address;
        favorite.id = -1;
        return favorite;
    }

    /**
     * Copies rating and alreadyRated onto each visible point with the same id in favorites and in
     * recent stops. Each list is written back only if something changed.
     */
    public static void updatePoi(PlaceRecord placeRecord) {
        FavoritesManager.updatePoiFields(placeRecord, true);
        FavoritesManager.updatePoiFields(placeRecord, false);
    }

    private static void updatePoiFields(PlaceRecord placeRecord, boolean bl) {
        Vector vector = bl ? RecordCache.getFavorites() : RecordCache.getRecentStops();
        boolean bl2 = false;
        for (int i = 0; i < vector.size(); ++i) {
            Favorite favorite = (Favorite)vector.elementAt(i);
            if (favorite.state == 2 || (favorite.type != 0 && favorite.type != 2) || favorite.poi.id != placeRecord.id) continue;
            favorite.poi.rating = placeRecord.rating;
            favorite.poi.alreadyRated = placeRecord.alreadyRated;
            bl2 = true;
        }
        if (!bl2) return;
        if (bl) {
            RecordCache.setFavorites(vector);
            return;
        }
        RecordCache.setRecentStops(vector);
    }

    /**
     * Returns a favorite to the unsaved form: id -1, only the general label, and types 3 and 2
     * mapped back to 1 and 0, reversing saveFavorite's conversion.
     */
    public static Favorite resetFavorite(Favorite favorite) {
        favorite.id = -1;
        favorite.labels = new Vector();
        favorite.labels.addElement(UiConstants.favoritesLabel);
        if (favorite.type == 3) {
            favorite.type = 1;
        }
        if (favorite.type == 2) {
            favorite.type = 0;
        }
        return favorite;
    }

    /**
     * Calendar fields 2 and 5 are MONTH and DAY_OF_MONTH, so the third call gives "Mark Point
     * LOC-<month name>-<two-digit day>-3".
     */
    public static String nextMarkName() {
        StringBuffer stringBuffer = new StringBuffer();
        ++markCount;
        String string = "LOC";
        stringBuffer.append(new StringBuffer().append("Mark Point ").append(string).append("-").append(AppInfo.getMonthName(Calendar.getInstance().get(2))).append("-").append(AppInfo.padTwoDigits(Calendar.getInstance().get(5))).append("-").append(markCount).toString());
        return stringBuffer.toString();
    }
}
