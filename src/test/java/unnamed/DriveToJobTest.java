package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Drive To (jobs 6-13): the server's route reply to "route A to B" (34) becomes the navigator's route and
 * its directions are shown. No server runs here: the reply is handed to the navigator's own request.
 */
public class DriveToJobTest {

    private static TxNode node(long[] values) {
        TxNode n = new TxNode();
        for (int i = 0; i < values.length; i++)
            n.addValue(values[i]);
        return n;
    }

    private static byte[] ints(int[] values) {
        byte[] data = new byte[values.length << 2];
        for (int i = 0; i < values.length; i++)
            FixedMath.writeIntLE(data, values[i], i << 2);
        return data;
    }

    private static byte[] edge(int code, int nameId, int[] points) {
        RouteData edge = new RouteData();
        edge.code = new Integer(code);
        edge.lowCode = new Integer(nameId);
        edge.points = points;
        return edge.encode();
    }

    private static TxNode segment(int type, int length, int distance, String name, int id) {
        TxNode n = node(new long[] { type, 0, 12, length, distance, 30, 0, 0, 0, 0, 0, 0 });
        n.addMessage(name);
        n.binary = ints(new int[] { id });
        return n;
    }

    /** The reply to 34: edge store [18], the legs [15] (route 55 chosen) under the status entry [0,34,68]. */
    private static TxNode routeReply() {
        byte[] a = edge(201, 7, new int[] { 3750000, -12225000, 3750300, -12225000 });
        byte[] b = edge(202, 8, new int[] { 3750300, -12225000, 3750400, -12225000 });
        TxNode records = new TxNode();
        records.binary = new byte[a.length + b.length];
        System.arraycopy(a, 0, records.binary, 0, a.length);
        System.arraycopy(b, 0, records.binary, a.length, b.length);
        TxNode names = new TxNode();
        names.binary = ints(new int[] { 7, 8 });
        names.addMessage("Main St");
        names.addMessage("Oak Ave");
        TxNode edges = node(new long[] { 18 });
        edges.addChild(records);
        edges.addChild(names);

        TxNode leg = node(new long[] { 2, 55, 1000, 3, 400 });
        leg.addChild(segment(1, 300, 400, "Main St", 201));
        leg.addChild(segment(4, 100, 100, "Oak Ave", 202));
        TxNode legs = node(new long[] { 15, 55, 0, 0 });
        legs.addChild(node(new long[] { 2, 54, 1000, 3, 900 })); // an alternative, not chosen
        legs.addChild(leg);

        TxNode status = node(new long[] { 0, 34, 68 });
        status.addChild(edges);
        status.addChild(legs);
        TxNode reply = new TxNode();
        reply.addChild(status);
        return TxNode.parse(TxNode.serialize(reply), 0);
    }

    /** Where the user chose Drive To (the route entry screen stands for it). */
    private static final class Entry extends BaseScreen {
        Entry() { super(null); }
        public Displayable createScreen(int id) {
            return AppInfo.createMessageScreen(1, "Drive To", "Address", 4, 2, this, null);
        }
    }

    private static Address place(String street, int lat) {
        Address a = new Address();
        a.street = street;
        a.city = "Sunnyvale";
        a.state = "CA";
        a.latitude = lat;
        a.longitude = -12225000;
        return a;
    }

    /** A navigation screen whose navigator got the route reply to its 34 (the directions are shown). */
    static NavigationScreen routed() throws Exception {
        ProfileHolder profile = ProfileHolder.getInstance(); // as AppInfo.startApp and the login's rules (46) set it
        profile.store = PersistentCache.secondaryCache;
        profile.idList = new int[40];
        Entry entry = new Entry();
        entry.pushScreen(1);
        NavigationScreen guidance = new NavigationScreen(entry);
        RouteNavigator navigator = guidance.navigationController;
        // what startRoute(destination, origin, style) sets before it sends 34 (RouteNavigator.beginRoute)
        guidance.routeSelectedMode = true;
        navigator.startPoint = place("1 Oak Ave", 3750400);
        navigator.endPoint = place("1 Main St", 3750000);
        navigator.routeType = 1;
        RouteCalculatorTask request = new RouteCalculatorTask(navigator, AppInfo.getInstance(), PersistentCache.primaryCache);
        Field task = RouteNavigator.class.getDeclaredField("routeTask");
        task.setAccessible(true);
        task.set(navigator, request);
        TxNode sent = new TxNode();
        sent.addChild(node(new long[] { 34 }));

        request.processResponse(routeReply(), sent, 0, true);
        return guidance;
    }

    @Test
    public void routeReplyIsLoadedAndItsDirectionsShown() throws Exception {
        EmulatorFixture.noServer();
        RouteNavigator navigator = routed().navigationController;
        RouteLeg route = navigator.getCurrentSegment();
        assertEquals(55, route.getSignal());
        assertEquals(2, route.getSatelliteCount());
        assertEquals("Main St", route.getSatellite(0).parts[0].lowLabel); // edges loaded from the [18] store
        assertEquals("Oak Ave", route.getSatellite(1).parts[0].lowLabel);
        assertTrue(route.isValid());
        assertTrue(EmulatorFixture.top() instanceof RouteScreen);
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.startsWith("Go\nTurn\nStreet\n")); // the directions list, first turn first
        assertTrue(shown, shown.indexOf(" Main St\n") > 0 && shown.indexOf(" Oak Ave\n") > shown.indexOf(" Main St\n"));
    }
}
