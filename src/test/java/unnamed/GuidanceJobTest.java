package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import server.RouteMateServer;

/**
 * Guidance (jobs 13, 14, 16, 21, 55): the navigation screen of a route of two segments along x,
 * 3750000..3750200 ("Main St") and ..3750400 ("Oak Ave", the arrival).
 */
public class GuidanceJobTest {

    private static byte[] edge(int code, int[] points) {
        RouteData edge = new RouteData();
        edge.code = new Integer(code);
        edge.points = points;
        return edge.encode();
    }

    private static TxNode segment(int type, int length, int distance, String name, int id) {
        TxNode node = new TxNode();
        long[] values = { type, 0, 12, length, distance, 30, 0, 0, 0, 0, 0, 0 };
        for (int i = 0; i < values.length; i++)
            node.addValue(values[i]);
        node.addMessage(name);
        node.binary = new byte[4];
        FixedMath.writeIntLE(node.binary, id, 0);
        return node;
    }

    private static RouteLeg leg() {
        byte[] a = edge(201, new int[] { 3750000, -12225000, 3750200, -12225000 });
        byte[] b = edge(202, new int[] { 3750200, -12225000, 3750400, -12225000 });
        TxNode records = new TxNode();
        records.binary = new byte[a.length + b.length];
        System.arraycopy(a, 0, records.binary, 0, a.length);
        System.arraycopy(b, 0, records.binary, a.length, b.length);
        TxNode header = new TxNode();
        header.addChild(records);
        ProfileHolder profile = ProfileHolder.getInstance();
        profile.store = new MemoryStore();
        profile.idList = new int[40];
        profile.load(header);
        TxNode route = new TxNode();
        long[] values = { 2, 55, 1000, 3, 400 };
        for (int i = 0; i < values.length; i++)
            route.addValue(values[i]);
        route.addChild(segment(8, 200, 400, "Main St", 201));
        route.addChild(segment(4, 200, 200, "Oak Ave", 202));
        RouteLeg leg = RouteLeg.read(route);
        leg.prepare(profile);
        return leg;
    }

    private static final class Home extends BaseScreen {
        int result;
        GameCanvas shown;
        Home() { super(null); }
        public Displayable createScreen(int id) {
            if (shown != null)
                return shown;
            return AppInfo.createMessageScreen(1, "RouteMate", "Drive To", 4, 2, this, null);
        }
        public void onChildResult(BaseScreen child, int code) { result = code; }
        int picked;
        public void handleResult(GameCanvas screen, int code) { picked = code; }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = RouteNavigator.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void distanceToTheTurnCountsFromTheCarAndTheArrivalIsAnnounced() throws Exception {
        EmulatorFixture.freshPhone();
        RouteLeg leg = leg();
        NavigationScreen guidance = new NavigationScreen(new Home());
        RouteNavigator navigator = guidance.navigationController;
        RouteCalculator engine = new RouteCalculator(navigator, null, null);
        navigator.routeCalculator = engine;
        RouteCursor car = new RouteCursor();
        car.segments = leg;
        car.set(1, 0, 0, 0, 3750200, -12225000, 1); // just turned into the last segment
        int length = car.currentSegmentLength();
        engine.drawFrame(leg, car, 0, null);
        assertEquals(length, engine.timeLimit);
        car.set(1, 0, 0, length - 30, 3750370, -12225000, 2); // 30 before the end
        engine.drawFrame(leg, car, 0, null);

        assertEquals(30, engine.timeLimit);
        assertEquals(new Byte((byte) 1), field(navigator, "queuedType")); // "now" prompt
        assertSame(leg.getSatellite(1), field(navigator, "queuedSegment")); // the arrival's segment
    }

    @Test
    public void routeSummaryListsEveryTurnOnWhiteAndGoShowsOne() throws Exception {
        EmulatorFixture.freshPhone();
        RouteScreen summary = new RouteScreen(leg().segments, 0);
        summary.destination = "1 Oak Ave";
        summary.layoutRoute();
        Home home = new Home();
        home.shown = summary;
        home.pushScreen(5);
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf(" Main St\n") > 0 && shown.indexOf(" Oak Ave\n") > 0);
        Image screen = EmulatorFixture.paint(summary);
        int[] pixel = new int[1];
        int row = Config.settings.routeHeaderHeight + Config.settings.routeRowHeight * 3 + 5; // a row not focused
        screen.getRGB(pixel, 0, 1, Config.settings.routeColumnWidths[0] - 5, row, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);

        EmulatorFixture.press(summary, javax.microedition.lcdui.Canvas.DOWN);
        summary.openMenu();
        assertTrue(EmulatorFixture.shownText(), EmulatorFixture.shownText().indexOf("Oak Ave") > 0);
        // the turn into Oak Ave is Main St's 200 on, not the 400 left to the end from Main St
        assertEquals(" " + DistanceFormat.formatDistance(200), summary.cells[1][0].text);
    }

    @Test
    public void routeSummarysViewMenuTakesTheKeysNotTheRows() throws Exception {
        EmulatorFixture.freshPhone();
        RouteScreen summary = new RouteScreen(leg().segments, 0);
        summary.layoutRoute();
        summary.gpsForm.addMenuItem("3D Map", 114); // VIEW, as NavigationScreen.populateMenu fills it
        summary.gpsForm.addMenuItem("Map Summary", 116);
        summary.setRightCommandId(9);
        Home home = new Home();
        home.shown = summary;
        home.pushScreen(5);
        summary.listener = home;
        summary.commandAction(summary.rightCommand, summary); // VIEW
        EmulatorFixture.press(summary, javax.microedition.lcdui.Canvas.DOWN);
        EmulatorFixture.press(summary, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(116, home.picked); // Map Summary, not GO (4) on a turn
        assertEquals(0, summary.selectedIndex);
    }

    @Test
    public void debugKeys858Then8ShowTheLabel() throws Exception {
        EmulatorFixture.freshPhone();
        NavigationScreen guidance = new NavigationScreen(new Home());
        RouteCalculator engine = new RouteCalculator(guidance.navigationController, null, null);
        guidance.navigationController.routeCalculator = engine;
        assertFalse(engine.labelsEnabled);
        int[] keys = { 56, 53, 56, 56 };
        for (int i = 0; i < keys.length; i++)
            guidance.onKeyPressed(keys[i]);
        assertTrue(engine.labelsEnabled);
    }

    @Test
    public void yesOnExitNavigationSessionGoesBackToTheMainMenu() throws Exception {
        EmulatorFixture.freshPhone();
        Home home = new Home();
        home.pushScreen(1);
        TileManager.initCaches(); // the map's caches, as MapDataLoader sets them up (TileManager.init)
        TileManager.memoryStore = TileManager.pendingStore = TileManager.tileStore = new MemoryStore();
        NavigationScreen guidance = new NavigationScreen(home);
        guidance.handleResult(EmulatorFixture.top(), -112); // YES on "Exit navigation session?"
        assertEquals(-4, home.result);
        assertTrue(guidance.navigationController == null);
    }

    @Test
    public void directionsCountDownOnGetRouteAndStopWhenTheFocusLeaves() throws Exception {
        EmulatorFixture.freshPhone();
        RouteEntryScreen trip = new RouteEntryScreen(null, 0);
        Address destination = new Address();
        destination.street = "1 Oak Ave";
        destination.city = "Sunnyvale";
        trip.dataStore.put(RouteEntryScreen.destinationKey, destination);
        trip.pushScreen(Integer.MIN_VALUE);
        try {
            assertTrue(EmulatorFixture.waitForText("Get Route        <", 3000).indexOf("Get Route        <") >= 0);
            trip.handleResult(EmulatorFixture.top(), -109);
            Field pending = AlarmScheduler.class.getDeclaredField("pending");
            pending.setAccessible(true);
            assertFalse(((java.util.Vector) pending.get(AlarmScheduler.getInstance())).contains(trip));
        } finally {
            AlarmScheduler.getInstance().clear();
        }
    }

    @Test
    public void withAskMeEachTripTheTripAsksTheRouteStyle() throws Exception {
        EmulatorFixture.freshPhone();
        int saved = LookupTables.typeCodes[0];
        LookupTables.typeCodes[0] = UiConstants.modeCode; // Preferences > Route Style: Ask me each trip
        try {
            RouteEntryScreen trip = new RouteEntryScreen(null, 0);
            trip.onTimerExpired(); // the route is asked for (startRouteRequest)
            assertTrue(EmulatorFixture.waitForText("Route Style", 3000).indexOf("Route Style") >= 0);
        } finally {
            LookupTables.typeCodes[0] = saved;
        }
    }

    @Test
    public void withNoRoadNearTheCarTheDirectionsAskWhichRoadItIsOn() throws Exception {
        EmulatorFixture.freshPhone();
        Home directions = new Home();
        directions.pushScreen(1);
        EmulatorFixture.top().pendingAction = Integer.MIN_VALUE; // the Directions screen is shown
        NavigationScreen guidance = new NavigationScreen(directions);
        RouteNavigator navigator = guidance.navigationController;
        RouteCalculatorTask request = new RouteCalculatorTask(navigator, AppInfo.getInstance(), PersistentCache.primaryCache);
        Field task = RouteNavigator.class.getDeclaredField("routeTask");
        task.setAccessible(true);
        task.set(navigator, request);
        TxNode sent = new TxNode();
        TxNode command = new TxNode();
        command.addValue(33);
        sent.addChild(command);
        TxNode status = new TxNode(); // the server's answer: no road near the fix, these are near it
        status.addValue(0);
        status.addValue(33);
        status.addValue(72);
        status.addMessage("Lark Ave");
        status.addMessage("Harbor St");
        TxNode reply = new TxNode();
        reply.addChild(status);
        try {
            request.processResponse(TxNode.parse(TxNode.serialize(reply), 0), sent, 0, true);
            String shown = EmulatorFixture.waitForText("I found you on", 3000);
            assertTrue(shown, shown.indexOf("I found you on") >= 0 && shown.indexOf("Lark Ave\nHarbor St\n") >= 0);
        } finally {
            AlarmScheduler.getInstance().clear();
        }
    }

    /** The route rules of the data (test-area.txt), as AppInfo.startApp and the login's reply (46) set them: the guidance engine follows the car with them. */
    static void loginRules() {
        ProfileHolder profile = ProfileHolder.getInstance();
        profile.store = PersistentCache.secondaryCache;
        profile.idList = new int[42];
        int[] rules = { 11, 1000, 16, 100, 17, 30, 18, 200, 20, 50, 21, 50, 27, 3, 30, 154, 34, 200, 35, 900, 36, 5000, 37, 1 };
        for (int i = 0; i < rules.length; i += 2)
            profile.idList[rules[i]] = rules[i + 1];
        profile.indexList = new int[] { 0, 6, 6, 100, 100, 100, 50, 0, 50 }; // the road matcher (list 26)
    }

    /**
     * Job 15 against the stand-in: the car stands in the Lark/Bay/Cable/Pine block, away from every road; the
     * Directions' route (33) asks "I found you on", GO takes Pine St (32), and VIEW > Route Summary is asked while
     * the car is not on the route. Returns the class of the screen then on top.
     */
    public static final class FoundYouOn implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = MapScreenJobTest.start();
            File track = File.createTempFile("block", ".txt");
            NavigationScreen guidance = null;
            try {
                FileWriter block = new FileWriter(track);
                block.write("37.780500 -122.417200 0.0 0\n");
                block.close();
                loginRules();
                System.setProperty("routemate.gps.track", track.getPath());
                AppController.navigationController = GpsFacade.getInstance();
                AppController.navigationController.setIndex(6);
                AppController.navigationController.moveUp();
                Home directions = new Home();
                directions.pushScreen(1);
                EmulatorFixture.top().pendingAction = Integer.MIN_VALUE; // the Directions screen: Get Route
                guidance = new NavigationScreen(directions);
                Address to = new Address();
                to.latitude = 3777900; to.longitude = -12242129;
                guidance.startRoute(to, null, 1); // from the current location (33)
                EmulatorFixture.waitForText("I found you on", 10000);
                EmulatorFixture.choose(EmulatorFixture.top(), 4); // GO on Pine St (32)
                RouteCalculator engine = null;
                for (int i = 0; i < 100 && (engine == null || engine.request.lastResult == null); i++) {
                    Thread.sleep(100); // the new route's engine looks for the car, off the route
                    engine = guidance.navigationController.routeCalculator;
                }
                EmulatorFixture.choose(EmulatorFixture.top(), 115); // VIEW > Route Summary
                return EmulatorFixture.top().getClass().getName();
            } finally {
                if (guidance != null && guidance.navigationController != null)
                    guidance.navigationController.stop();
                AppController.navigationController.moveDown();
                System.clearProperty("routemate.gps.track");
                AlarmScheduler.getInstance().clear();
                track.delete();
                server.close();
            }
        }
    }

    /** After "I found you on" the route summary opens (it read the car's place from the off-route follower, not yet placed, and threw: the stack was left empty, HOME and VIEW dead). */
    @Test
    public void afterIFoundYouOnTheRouteSummaryOpens() throws Exception {
        assertEquals(RouteScreen.class.getName(), EmulatorFixture.inFreshVm(FoundYouOn.class));
    }

    /** Job 13: Get Route before the countdown ends asks for the route once; the countdown stops. */
    @Test
    public void getRouteStopsTheDirectionsCountdown() throws Exception {
        EmulatorFixture.freshPhone();
        RouteEntryScreen trip = new RouteEntryScreen(null, 0);
        Address destination = new Address();
        destination.street = "1 Oak Ave";
        destination.city = "Sunnyvale";
        trip.dataStore.put(RouteEntryScreen.destinationKey, destination);
        trip.pushScreen(Integer.MIN_VALUE);
        try {
            EmulatorFixture.waitForText("Get Route        <", 3000);
            GpsFacade.getInstance().setIndex(6); // the phone's GPS, as the program's start picks it
            trip.handleResult(EmulatorFixture.top(), 211);
            Field pending = AlarmScheduler.class.getDeclaredField("pending");
            pending.setAccessible(true);
            assertFalse(((java.util.Vector) pending.get(AlarmScheduler.getInstance())).contains(trip));
        } finally {
            AlarmScheduler.getInstance().clear();
            if (trip.routeRequest != null)
                trip.routeRequest.cancelRoute();
            NavigationScreen.routeNameSuffix = ""; // the trip's destination, for the next route's summary
        }
    }
}
