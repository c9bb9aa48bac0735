/*
 * Stand-in for the RouteMate server: the per-user store of favourites, recent places and their categories, synced with the client (413), and the addresses shared with a user, computed from the test-area data.
 */
package server;

import unnamed.TxNode;

final class FavoritesSync {
    private final RouteMateServer server;

    FavoritesSync(RouteMateServer server) {
        this.server = server;
    }

    // answers request id into root; false when this part of the server does not take it
    boolean answer(TxNode root, int id, TxNode cmd, String phone) {
        return false;
    }

    // the number of addresses shared with a phone and not yet delivered (the start-up reply's [114])
    int sharedCount(String phone) {
        int count = 0;
        java.util.Vector shared = server.area.all("shared");
        for (int i = 0; i < shared.size(); i++) {
            if (((String[]) shared.elementAt(i))[1].equals(phone)) {
                count++;
            }
        }
        return count;
    }
}
