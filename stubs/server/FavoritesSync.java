/*
 * Stand-in for the RouteMate server: the per-user store of favourites, recent places and their categories, synced with
 * the client (413), and the addresses shared with a user, computed from the test-area data.
 *
 * 413 (StateEncoder.encodeRoot, SearchScreen.loadRoutes): the cmd node has three sections, each [tag, last sync]:
 *   [112] recent places: [108] new, [106] changed, [107] deleted (Favorite 199 records)
 *   [111] favourites:    [110] new, [116] changed, [109] deleted (Favorite 199 records)
 *   [164] categories:    [165] new, [167] renamed, [166] deleted (StoredRecord 195 records)
 * A record's id (a category's timestamp) is the server's key; a new one comes with a negative id of the phone's own.
 * The reply [0,413,64] has the same three sections, [tag, the user's sequence now], holding what changed after the
 * client's last sync: [108]/[110]/[165] the records to keep (each with its server id, state 0), [107]/[109]/[166] the
 * ids to drop (deleted ones, and changed ones too, so that a phone's older copy is replaced: FavoritesManager.syncAll
 * keeps a clean record it already has unless its id is among these). Recent places go out oldest first, as the client
 * puts each one at the top of its list.
 * The addresses shared with the user (`shared` records) are put into the user's favourites, in the category
 * "Received Addresses", at the first sync after sign-in; until then sharedCount counts them for the start-up reply.
 */
package server;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Address;
import unnamed.Favorite;
import unnamed.TxNode;

final class FavoritesSync {
    static final String RECEIVED = "Received Addresses";

    private final RouteMateServer server;
    // phone -> Store
    private final Hashtable stores = new Hashtable();
    // "phone|index of the shared record" -> Boolean, once delivered
    private final Hashtable delivered = new Hashtable();
    private long nextId = 1000;

    // one record kept: its node as the client serialises it, with the server's id and state 0
    static final class Record {
        long id;
        long seq;
        boolean deleted;
        TxNode node;
    }

    static final class Store {
        long seq;
        Vector recents = new Vector();
        Vector favorites = new Vector();
        Vector categories = new Vector();
    }

    FavoritesSync(RouteMateServer server) {
        this.server = server;
    }

    // answers request id into root; false when this part of the server does not take it
    boolean answer(TxNode root, int id, TxNode cmd, String phone) {
        if (id != 413) {
            return false;
        }
        if (phone.length() == 0) {
            RouteMateServer.status(root, 413, RouteMateServer.ERROR).addMessage("Please log in first.");
            return true;
        }
        Store store = store(phone);
        deliverShared(store, phone);
        TxNode recents = RouteMateServer.child(cmd, 112);
        TxNode favorites = RouteMateServer.child(cmd, 111);
        TxNode categories = RouteMateServer.child(cmd, 164);
        merge(store, store.recents, recents, 108, 106, 107);
        merge(store, store.favorites, favorites, 110, 116, 109);
        merge(store, store.categories, categories, 165, 167, 166);
        TxNode entry = RouteMateServer.status(root, 413, RouteMateServer.OK);
        entry.addChild(changes(store, store.recents, 112, lastSync(recents), 108, 107));
        entry.addChild(changes(store, store.favorites, 111, lastSync(favorites), 110, 109));
        entry.addChild(changes(store, store.categories, 164, lastSync(categories), 165, 166));
        System.out.println("  favourites of " + phone + ": " + alive(store.favorites) + " favourites, " + alive(store.recents)
                + " recent places, " + alive(store.categories) + " categories, sequence " + store.seq);
        return true;
    }

    // the number of addresses shared with a phone and not yet delivered (the start-up reply's [114])
    int sharedCount(String phone) {
        int count = 0;
        Vector shared = server.area.all("shared");
        for (int i = 0; i < shared.size(); i++) {
            if (((String[]) shared.elementAt(i))[1].equals(phone) && !delivered.containsKey(phone + "|" + i)) {
                count++;
            }
        }
        return count;
    }

    private Store store(String phone) {
        Store store = (Store) stores.get(phone);
        if (store == null) {
            store = new Store();
            stores.put(phone, store);
        }
        return store;
    }

    private static long lastSync(TxNode section) {
        return section == null || section.getValueCount() < 2 ? -1 : section.getValue(1);
    }

    private static int alive(Vector records) {
        int count = 0;
        for (int i = 0; i < records.size(); i++) {
            if (!((Record) records.elementAt(i)).deleted) {
                count++;
            }
        }
        return count;
    }

    // takes in one section of the request: new, changed and deleted records
    private void merge(Store store, Vector records, TxNode section, int newTag, int changedTag, int deletedTag) {
        if (section == null) {
            return;
        }
        for (int i = 0; i < section.getChildCount(); i++) {
            TxNode list = section.getChild(i);
            if (list == null || list.getValueCount() == 0) {
                continue;
            }
            int tag = (int) list.getValue(0);
            for (int j = 0; j < list.getChildCount(); j++) {
                TxNode node = list.getChild(j);
                if (node == null || node.getValueCount() < 3) {
                    continue;
                }
                long id = recordId(node);
                Record record = id > 0 ? find(records, id) : null;
                if (tag == deletedTag) {
                    if (record != null && !record.deleted) {
                        record.deleted = true;
                        record.seq = ++store.seq;
                    }
                } else if (tag == newTag || tag == changedTag) {
                    if (record == null) {
                        record = new Record();
                        record.id = nextId++;
                        records.addElement(record);
                    } else if (record.deleted) {
                        continue;
                    }
                    record.node = withId(node, record.id);
                    record.seq = ++store.seq;
                }
            }
        }
    }

    // what changed after the client's last sync: [tag, sequence] with [keepTag] records and [dropTag] ids
    private static TxNode changes(Store store, Vector records, int tag, long lastSync, int keepTag, int dropTag) {
        TxNode section = new TxNode();
        section.addValue(tag);
        section.addValue(store.seq);
        TxNode keep = new TxNode();
        keep.addValue(keepTag);
        TxNode drop = new TxNode();
        drop.addValue(dropTag);
        Vector sorted = new Vector();
        for (int i = 0; i < records.size(); i++) {
            Record record = (Record) records.elementAt(i);
            if (record.seq <= lastSync) {
                continue;
            }
            int at = sorted.size();
            while (at > 0 && ((Record) sorted.elementAt(at - 1)).seq > record.seq) {
                at--;
            }
            sorted.insertElementAt(record, at);
        }
        for (int i = 0; i < sorted.size(); i++) {
            Record record = (Record) sorted.elementAt(i);
            if (!record.deleted) {
                keep.addChild(record.node);
            }
            drop.addChild(record.node);
        }
        if (keep.getChildCount() > 0) {
            section.addChild(keep);
        }
        if (drop.getChildCount() > 0) {
            section.addChild(drop);
        }
        return section;
    }

    private static Record find(Vector records, long id) {
        for (int i = 0; i < records.size(); i++) {
            Record record = (Record) records.elementAt(i);
            if (record.id == id) {
                return record;
            }
        }
        return null;
    }

    // a favourite (199) carries its id at value 3, a category (195) at value 2
    private static long recordId(TxNode node) {
        return node.getValue(0) == 199 ? node.getValue(3) : node.getValue(2);
    }

    // a copy of a record with the server's id and state 0 (a category's flags 0)
    private static TxNode withId(TxNode node, long id) {
        boolean favorite = node.getValue(0) == 199;
        TxNode copy = new TxNode();
        for (int i = 0; i < node.getValueCount(); i++) {
            long value = node.getValue(i);
            if (favorite ? i == 2 : i == 3) {
                value = 0;
            } else if (favorite ? i == 3 : i == 2) {
                value = id;
            }
            copy.addValue(value);
        }
        for (int i = 0; i < node.getMessageCount(); i++) {
            copy.addMessage(node.getMessage(i));
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            copy.addChild(node.getChild(i));
        }
        copy.binary = node.binary;
        return copy;
    }

    // the addresses shared with the phone, not yet delivered, become favourites of the category "Received Addresses"
    // shared|to phone|from first name|from phone|label|house|street|city|state|ZIP|lat|lon
    private void deliverShared(Store store, String phone) {
        Vector shared = server.area.all("shared");
        for (int i = 0; i < shared.size(); i++) {
            String[] r = (String[]) shared.elementAt(i);
            if (!r[1].equals(phone) || delivered.containsKey(phone + "|" + i)) {
                continue;
            }
            Address address = new Address();
            address.street = r[5] + " " + r[6];
            address.label = address.street;
            address.city = r[7];
            address.state = r[8];
            address.zip = r[9];
            address.name = r[4];
            address.latitude = Integer.parseInt(r[10]);
            address.longitude = Integer.parseInt(r[11]);
            address.resolved = true;
            address.id = "shared" + i;
            Favorite favorite = new Favorite();
            favorite.type = 1;
            favorite.stop = address;
            favorite.label = r[4];
            favorite.sharedFromUser = r[2];
            favorite.sharedFromPtn = r[3];
            favorite.labels = new Vector();
            favorite.labels.addElement(RECEIVED);
            Record record = new Record();
            record.id = nextId++;
            record.node = withId(favorite.serialize(), record.id);
            record.seq = ++store.seq;
            store.favorites.addElement(record);
            delivered.put(phone + "|" + i, Boolean.TRUE);
        }
    }
}
