package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Search (business search, protocol 4.3): the server's reply to 407 fills the Results list with the
 * places in the order the server sorted them (by distance here). No server runs: the reply is handed to
 * the search controller's own request.
 */
public class SearchJobTest {

    private static TxNode node(long[] values) {
        TxNode n = new TxNode();
        for (int i = 0; i < values.length; i++)
            n.addValue(values[i]);
        return n;
    }

    /** A POI (196) around a business (30: storeId, distance) with its name, brand and phone. */
    private static TxNode place(int id, int distance, String name) {
        TxNode business = node(new long[] { 30, id, distance, 1, 0 });
        business.addMessage(name);
        business.addMessage("");
        business.addMessage("4085550100");
        TxNode poi = node(new long[] { 196, 40, 1, 0, id, 3, 0 });
        poi.addChild(business);
        return poi;
    }

    private static final class Home extends BaseScreen {
        Home() { super(null); }
        public Displayable createScreen(int id) {
            return AppInfo.createMessageScreen(1, "Search", "", 4, 2, this, null);
        }
    }

    @Test
    public void searchReplyFillsTheResultsListInTheServersOrder() throws Exception {
        EmulatorFixture.freshPhone();
        Home home = new Home();
        home.pushScreen(1);
        SearchController2 search = new SearchController2(home, 0);
        SearchController controller = search.controller;
        controller.put(SearchController2.queryKey, "coffee");
        search.pushScreen(43);
        // what Search on that form sets before it sends 407 (searchPage(0), SearchController.search)
        controller.put(SearchController2.sortModeKey, new Integer(1));
        controller.put(SearchController2.pageOffsetKey, new Integer(0));
        controller.hasPendingReset = true;
        Field field = SearchController.class.getDeclaredField("session");
        field.setAccessible(true);
        RouteSession request = (RouteSession) field.get(controller);
        TxNode sent = new TxNode();
        sent.addChild(node(new long[] { 407 }));

        TxNode hits = node(new long[] { 197, 64, 2, 7230 });
        hits.addChild(place(11, 150, "Blue Cup"));
        hits.addChild(place(12, 2400, "Java Hut"));
        TxNode status = node(new long[] { 0, 407, 64 });
        status.addChild(hits);
        TxNode reply = new TxNode();
        reply.addChild(status);
        request.processResponse(TxNode.parse(TxNode.serialize(reply), 0), sent, 0, true);

        Vector page = controller.getPage(0);
        assertEquals(2, page.size());
        assertEquals("Blue Cup", ((PlaceRecord) page.elementAt(0)).store.name);
        assertEquals(12, ((PlaceRecord) page.elementAt(1)).id);
        assertEquals(new Integer(2), controller.get(SearchController.KEY_TOTAL));
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf("\nResults\n") > 0);
        assertTrue(shown, shown.indexOf("Blue Cup") > 0 && shown.indexOf("Java Hut") > shown.indexOf("Blue Cup"));
        assertTrue(shown, shown.indexOf("[" + DistanceFormat.format(2400) + "]\n Java Hut") > 0);
    }
}
