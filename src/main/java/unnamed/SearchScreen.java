/*
 * Sorts locally stored recent stops, favorites and favorite categories into three buckets by type
 * code and passes them to a StateEncoder, then turns the server replies into numeric results
 * reported to the parent screen. Two static helpers filter records by label text and build a
 * location label from a favorite.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SearchScreen extends ResponseHandler {

    //#region fields
    // fields
    private StateEncoder controller = new StateEncoder(this, AppInfo.getInstance());
    //#endregion

    //#region constructor
    // constructor
    public SearchScreen(BaseScreen parent) {
        super(parent);
    }
    //#endregion

    //#region helpers
    // helpers
    private static void partitionByType(Vector list, Vector targetNear, Vector targetFar, Vector targetMid) {
        // State 1 goes to near, 2 to mid and 3 to far; other states are dropped, and the input
        // order is kept in each bucket.
        for (int i = 0; i < list.size(); i++) {
            Favorite f = (Favorite) list.elementAt(i);
            Vector t = null;
            if (f.state == 1) t = targetNear;
            else if (f.state == 3) t = targetFar;
            else if (f.state == 2) t = targetMid;
            else continue;
            t.addElement(f);
        }
    }

    public final void loadRoutes() {
        Vector recentNear = new Vector();
        Vector recentFar = new Vector();
        Vector recentMid = new Vector();
        Vector recentSource = RecordCache.getRecentStops();
        partitionByType(recentSource, recentNear, recentFar, recentMid);

        Vector favNear = new Vector();
        Vector favFar = new Vector();
        Vector favMid = new Vector();
        Vector favSource = RecordCache.getFavorites();
        partitionByType(favSource, favNear, favFar, favMid);

        Vector tabNear = new Vector();
        Vector tabFar = new Vector();
        Vector tabMid = new Vector();
        Vector tabSource = RecordCache.getFavCategories();
        // Categories are bucketed by flags: 1 is near, 2 is mid, and 3, 4 or 7 are far.
        for (int i = 0; i < tabSource.size(); i++) {
            StoredRecord e = (StoredRecord) tabSource.elementAt(i);
            Vector t = null;
            if (e.flags == 1) t = tabNear;
            else if (e.flags == 2) t = tabMid;
            else if (e.flags == 3 || e.flags == 7 || e.flags == 4) t = tabFar;
            else continue;
            t.addElement(e);
        }

        long lastTime = RecordCache.loadTime(false);
        // The category buckets are passed as near, far, mid, unlike the other two groups, which
        // are passed as near, mid, far.
        controller.encodeRoot(lastTime, recentNear, recentMid, recentFar, favNear, favMid, favFar, tabNear, tabFar, tabMid);
    }

    //#endregion

    //#region response handling
    // response handling
    public final void onFailure(TxNode r, int tag) {
        // Dispatches on the controller's current command id; commands 19, 20, 61 and 62 are
        // ignored.
        switch (((AbstractServerRequest) controller).commandId) {
        case 19:
        case 20:
        case 61:
        case 62:
            return;
        case 413:
            int result;
            // Tag 64 saves maxSeq unless it is -1, resets it, syncs the controller's collected
            // data into favorites and reports 1; any other tag reports 2.
            if (tag == 64) {
                if (StateEncoder.maxSeq != -1) {
                    RecordCache.saveTime(StateEncoder.maxSeq, false);
                }
                StateEncoder.maxSeq = -1;
                FavoritesManager.syncAll(controller.frames, controller.soundEntries, controller.timers, controller.timerEvents,
                        controller.spriteNodes, controller.animNodes);
                FavoritesManager.dirty = true;
                result = 1;
            } else {
                result = 2;
            }
            this.parent.onChildResult(this, result);
            break;
        default:
            break;
        }
    }

    public final long onRequestError(TxNode r, int code) {
        // The first value of the first child picks a result: 413 gives 2, 412 gives 4 and 411
        // gives 6, each returning 0; other values go to the superclass.
        int t = r.getChild(0).getFirstValue();
        if (t == 413) {
            this.parent.onChildResult(this, 2);
            return 0;
        }
        if (t == 412) {
            this.parent.onChildResult(this, 4);
            return 0;
        }
        if (t == 411) {
            this.parent.onChildResult(this, 6);
            return 0;
        }
        return super.onRequestError(r, code);
    }

    public final void onProgress(int percent) {
        // The percentage is ignored; each call reports -6.
        this.parent.onChildResult(this, -6);
    }

    public final void release() {
        AbstractServerRequest.flushPool();
    }
    //#endregion

    //#region search
    // search
    public static Vector search(String text, Vector list) {
        // Matching is a case-insensitive substring test; empty text matches every label, because
        // indexOf("") is 0.
        String term = text.toLowerCase();
        Vector recent = new Vector();
        Vector favorite = new Vector();
        Hashtable rcache = new Hashtable();
        Hashtable fcache = new Hashtable();

        for (int i = 0; i < list.size(); i++) {
            Object entry = list.elementAt(i);
            Object v = null;
            Vector t = null;
            String label = null;
            Hashtable cache = null;
            if (entry instanceof Favorite) {
                Favorite f = (Favorite) entry;
                label = f.label.toLowerCase();
                v = f;
                t = favorite;
                cache = fcache;
            } else if (entry instanceof StoredRecord) {
                StoredRecord r = (StoredRecord) entry;
                label = r.label.toLowerCase();
                v = r;
                t = recent;
                cache = rcache;
            } else {
                continue;
            }

            int idx = label.indexOf(term);
            if (idx == -1) continue;
            cache.put(label, v);
            t.addElement(v);
        }

        // Recent records come first, then favorites, each in input order; entries of other types
        // are left out.
        Vector output = new Vector(recent.size() + favorite.size());
        for (int i = 0; i < recent.size(); i++) {
            output.addElement(recent.elementAt(i));
        }
        for (int i = 0; i < favorite.size(); i++) {
            output.addElement(favorite.elementAt(i));
        }
        return output;
    }
    //#endregion

    //#region formatting
    // formatting
    public static String locationLabel(Favorite r) {
        if (r == null) {
            return "";
        }

        String address = "";
        // Types 1 and 3 use the stop's address and types 0 and 2 use the POI store's address; any
        // other type, or a missing stop or POI, gives an empty string.
        if (r.type != 0 && r.type != 2) {
            if ((r.type == 1 || r.type == 3) && r.stop != null) {
                address = AppInfo.formatAddress(r.stop);
            }
        } else if (r.poi != null) {
            address = AppInfo.formatAddress(r.poi.store.address);
        }

        // The text "Current Location", in any letter case, becomes empty.
        if (address != null && address.equalsIgnoreCase("Current Location")) {
            address = "";
        }
        return address;
    }
    //#endregion

}
