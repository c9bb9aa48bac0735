/*
 * Stand-in for the RouteMate server: the configuration it pushes to the client after login
 * (preferences, Drive To list, search categories, feedback categories, airports, brand names,
 * voice clips), built from the test-area data.
 */
package server;

import unnamed.TxNode;

public final class ClientConfig {
    // adds the config fields read by the client after login to the reply root
    public static void addTo(TxNode root, TestArea area) {
    }

    // the payload of the 416 reply: the voices, and which are bought
    public static TxNode voicePurchases(TestArea area, java.util.Hashtable bought) {
        return new TxNode();
    }
}
