/*
 * Stand-in for the RouteMate server: the place look-ups: addresses, intersections, cities and airports by name (13, 15, 123), and the nearest address to a position, computed from the test-area data.
 */
package server;

import unnamed.TxNode;

final class Places {
    private final RouteMateServer server;

    Places(RouteMateServer server) {
        this.server = server;
    }

    // answers request id into root; false when this part of the server does not take it
    boolean answer(TxNode root, int id, TxNode cmd, String phone) {
        return false;
    }
}
