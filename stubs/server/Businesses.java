/*
 * Stand-in for the RouteMate server: business search (407) and the ratings and reviews of businesses (406, 408, 409, 410), computed from the test-area data.
 */
package server;

import unnamed.TxNode;

final class Businesses {
    private final RouteMateServer server;

    Businesses(RouteMateServer server) {
        this.server = server;
    }

    // answers request id into root; false when this part of the server does not take it
    boolean answer(TxNode root, int id, TxNode cmd, String phone) {
        return false;
    }
}
