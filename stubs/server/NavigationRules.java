/*
 * Stand-in for the RouteMate server: the navigation rules (field 46) and traffic rules (field 56)
 * it pushes to the client, built from the test-area data.
 */
package server;

import unnamed.TxNode;

public final class NavigationRules {
    // adds the rules fields to the reply root
    public static void addTo(TxNode root, TestArea area) {
    }
}
