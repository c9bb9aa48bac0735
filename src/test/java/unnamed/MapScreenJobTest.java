package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import server.RouteMateServer;

/**
 * The map screens against the server stand-in: Maps &amp; Traffic around the GPS position (job 28), a search
 * result's map (32) and a place's "View Map" (31), key '1' there (18).
 */
public class MapScreenJobTest {

    private static final class Home extends BaseScreen {
        Home() { super(null); }
        public Displayable createScreen(int id) {
            return AppInfo.createMessageScreen(1, "RouteMate", "", 4, 2, this, null);
        }
    }

    /** A signed-in phone whose map loader runs as AppInfo.startApp sets it up. */
    static RouteMateServer start() throws Exception {
        RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
        RecordCache.saveLoginInfo(ServerAccountJobTest.KNOWN_PHONE, "4821", "user" + ServerAccountJobTest.KNOWN_PHONE);
        mapLoader();
        return server;
    }

    private static void mapLoader() throws Exception {
        Method init = AppInfo.class.getDeclaredMethod("initializeMainScreen");
        init.setAccessible(true);
        init.invoke(null);
    }

    /** What the map's frame draws: its roads (count) and their street names, waiting for the tiles to come. */
    private static String drawn(String expected) throws Exception {
        Field roads = MapCanvas.class.getDeclaredField("mainLayer");
        Field labels = MapCanvas.class.getDeclaredField("overlays");
        roads.setAccessible(true);
        labels.setAccessible(true);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 150 && sb.toString().indexOf(expected) < 0; i++) {
            Thread.sleep(100);
            Vector shapes = (Vector) labels.get(MapCanvas.getInstance());
            sb.setLength(0);
            sb.append("roads ").append(((Vector) roads.get(MapCanvas.getInstance())).size()).append('\n');
            for (int j = 0; shapes != null && j < shapes.size(); j++)
                if (shapes.elementAt(j) instanceof LabelShape)
                    sb.append(((LabelShape) shapes.elementAt(j)).labelText).append('\n');
        }
        return sb.toString();
    }

    /** Maps &amp; Traffic without a fix, then with the demo drive's: the car's streets, '#' twice and '*', and what the zooms printed. */
    public static final class AroundTheCar implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = start();
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            try {
                System.setProperty("routemate.gps.track", "tracks/demo.txt");
                AppController.navigationController = GpsFacade.getInstance();
                AppController.navigationController.setIndex(6);
                Home home = new Home();
                home.pushScreen(1);
                new RouteEntryScreen(home, 11).open(); // main menu "Maps & Traffic" once the GPS has no fix
                String noFix = EmulatorFixture.waitForText("GPS signal weak", 3000);
                AppController.navigationController.moveUp(); // the fixes of the demo drive come
                Thread.sleep(2500);
                RouteEntryScreen map = new RouteEntryScreen(home, 11);
                map.open();
                String shown = drawn("Lark Ave");
                System.setOut(new PrintStream(printed, true));
                EmulatorFixture.choose(EmulatorFixture.top(), 5602); // '#': a wider map
                EmulatorFixture.choose(EmulatorFixture.top(), 5602);
                Thread.sleep(1500);
                String wider = drawn("Pine St");
                EmulatorFixture.choose(EmulatorFixture.top(), 5601); // '*'
                Thread.sleep(1500);
                return new String[] { noFix, shown, wider, EmulatorFixture.top().getClass().getName(), printed.toString(),
                        String.valueOf(map.placeTask.lastUpdate) };
            } finally {
                System.setOut(out);
                AppController.navigationController.moveDown();
                System.clearProperty("routemate.gps.track");
                server.close();
            }
        }
    }

    /**
     * Job 28: the streets around the car, wider on '#'. The map follows the car at once: opening and zooming it are
     * not the user moving it, after which the tracker waits 15 s. Zooming draws the tiles it has, empty ones
     * included, without an exception.
     */
    @Test
    public void mapsAndTrafficShowsTheStreetsAroundTheCar() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(AroundTheCar.class);
        assertTrue(seen[0], seen[0].indexOf("GPS signal weak. Find better sky view.") >= 0);
        assertTrue(seen[1], !seen[1].startsWith("roads 0"));
        assertTrue(seen[2], seen[2].indexOf("Pine St") >= 0 && seen[2].indexOf("Lark Ave") >= 0);
        assertTrue(seen[3], seen[3].endsWith("KeyNavScreen"));
        assertTrue(seen[4], seen[4].indexOf("getMapEdges - exc") < 0);
        assertTrue(seen[5], seen[5].equals("0"));
    }

    /** Main menu "Maps &amp; Traffic" with a GPS fix: what is on the display while the menu's soft keys wait to come back. */
    public static final class FromTheMainMenu implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = start();
            try {
                System.setProperty("routemate.gps.track", "tracks/demo.txt");
                AppController.navigationController = GpsFacade.getInstance();
                AppController.navigationController.setIndex(6);
                AppController.navigationController.moveUp();
                Thread.sleep(2500);
                new MainMenuScreen(null).pushScreen(3);
                GameCanvas menu = EmulatorFixture.top();
                Object meanwhile;
                synchronized (menu) { // held: the menu's "Getting GPS" box cannot put its soft keys back
                    EmulatorFixture.choose(menu, 103);
                    Thread.sleep(3000);
                    meanwhile = ScreenStack.getDisplay().getCurrent();
                }
                for (int i = 0; i < 50 && !(EmulatorFixture.top() instanceof KeyNavScreen); i++)
                    Thread.sleep(100);
                return new String[] { meanwhile.getClass().getName(), EmulatorFixture.top().getClass().getName() };
            } finally {
                AppController.navigationController.moveDown();
                System.clearProperty("routemate.gps.track");
                server.close();
            }
        }
    }

    /**
     * Job 28 from the main menu: the map is put on the display only once "Getting GPS" is closed and the menu's
     * soft keys are back. Closed only by the menu's pause while MicroEmulator was showing the map, it now and then
     * left the map's soft keys blank or EXIT/GO, and F2 did nothing until a message box on the map was closed.
     */
    @Test
    public void theMapIsShownOnlyOnceGettingGpsIsClosed() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(FromTheMainMenu.class);
        assertTrue(seen[0], !seen[0].endsWith("KeyNavScreen"));
        assertTrue(seen[1], seen[1].endsWith("KeyNavScreen"));
    }

    public static final class ResultsOnTheMap implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = start();
            try {
                BusinessSearchJobTest.searchForm();
                BusinessSearchJobTest.search("coffee", "Fern Street Coffee");
                ((MenuScreen) EmulatorFixture.top()).selectIndex(1); // Bay Coffee Harbor, 320 Harbor St
                EmulatorFixture.choose(EmulatorFixture.top(), 1300); // OPTIONS > Map Results
                Thread.sleep(1000);
                GameCanvas map = EmulatorFixture.top();
                EmulatorFixture.choose(map, 101); // '1' at the place: the road works are 100 units east
                String none = EmulatorFixture.waitForText("No traffic incident", 5000);
                map.closeDialog();
                for (int i = 0; i < 3; i++)
                    EmulatorFixture.choose(map, 5614); // the cursor east, onto them
                String incident = "";
                for (int i = 0; i < 15 && incident.indexOf("Incident Detail") < 0; i++) { // once its overlay came
                    map.closeDialog();
                    EmulatorFixture.choose(map, 101);
                    incident = EmulatorFixture.waitForText("Incident Detail", 1000);
                }
                return new String[] { map.getClass().getName(), none, incident };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void mapResultsShowTheChosenResultAndKeyOneItsNearestIncident() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(ResultsOnTheMap.class);
        assertTrue(seen[0], seen[0].endsWith("KeyNavScreen"));
        assertTrue(seen[1], seen[1].indexOf("No traffic incident in this area. Try zooming out by pressing '#'.") >= 0);
        assertTrue(seen[2], seen[2].indexOf("Road works on Harbor St near Bay Coffee Harbor") >= 0);
    }

    public static final class PlaceOnTheMap implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = start();
            try {
                BusinessSearchJobTest.searchForm();
                BusinessSearchJobTest.search("coffee", "Fern Street Coffee");
                EmulatorFixture.choose(EmulatorFixture.top(), 101); // Bay Coffee Harbor's details
                String details = EmulatorFixture.waitForText("View Map", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 209);
                Thread.sleep(1000);
                String map = EmulatorFixture.top().getClass().getName();
                EmulatorFixture.choose(EmulatorFixture.top(), 2); // BACK
                return new String[] { details, map, EmulatorFixture.waitForText("320 Harbor St", 5000) };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void viewMapShowsThePlaceAndBackReturnsToItsDetails() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(PlaceOnTheMap.class);
        assertTrue(seen[0], seen[0].indexOf("320 Harbor St") >= 0);
        assertTrue(seen[1], seen[1].endsWith("KeyNavScreen"));
        assertTrue(seen[2], seen[2].indexOf("View Map") >= 0);
    }

    public static final class RouteOnTheMap implements Callable {
        public Object call() throws Exception {
            EmulatorFixture.noServer(); // the route is the test's own, which no server made
            mapLoader();
            NavigationScreen guidance = DriveToJobTest.routed();
            EmulatorFixture.choose(EmulatorFixture.top(), 116); // OPTIONS > Map Summary
            String tip = EmulatorFixture.waitForText("Show Traffic", 5000);
            Thread.sleep(1000);
            int fitted = guidance.zoomLevel, drawn = Projector.zoomLevel;
            EmulatorFixture.choose(EmulatorFixture.top(), 5602); // '#'
            Thread.sleep(1000);
            int[] zoom = { fitted, drawn, guidance.zoomLevel, Projector.zoomLevel };
            EmulatorFixture.choose(EmulatorFixture.top(), 120); // Show Traffic: the first time, its legend
            return new Object[] { tip, EmulatorFixture.top().getClass().getName(), zoom,
                    EmulatorFixture.waitForText("Traffic Legend", 5000) };
        }
    }

    /** Jobs 17, 18: the route's overview is drawn at the zoom that fits it, '#' widens it; Show Traffic shows its legend. */
    @Test
    public void mapSummaryDrawsTheRouteAtItsZoomAndHashWidensIt() throws Exception {
        Object[] seen = (Object[]) EmulatorFixture.inFreshVm(RouteOnTheMap.class);
        assertTrue((String) seen[0], ((String) seen[0]).indexOf("View traffic by clicking Options > Show Traffic.") >= 0);
        assertTrue((String) seen[1], ((String) seen[1]).endsWith("PoiCanvas"));
        int[] zoom = (int[]) seen[2];
        assertTrue(zoom[0] + " " + zoom[1], zoom[1] == zoom[0]);
        assertTrue(zoom[2] + " " + zoom[3], zoom[2] == zoom[0] + 1 && zoom[3] == zoom[2]);
        assertTrue((String) seen[3], ((String) seen[3]).startsWith("Traffic Legend\nIncidents\nSpeed\n"));
    }

    public static final class MapOfAnAddress implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.signedIn();
            try {
                RecordCache.loadMenuData(); // the places list the login brought, as the main menu loads it
                Home home = new Home();
                home.pushScreen(1);
                AppController.navigationController = GpsFacade.getInstance(); // the phone GPS, as the program starts it
                AppController.navigationController.setIndex(6);
                PlaceTask maps = new PlaceTask(home, PlaceTask.MODE_PRIMARY);
                maps.open(); // Maps & Traffic once the GPS wait ended (RouteEntryScreen mode 11), here without a fix
                EmulatorFixture.choose(EmulatorFixture.top(), 4); // GO
                String list = EmulatorFixture.waitForText("Recent Places", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 104); // Address
                EmulatorFixture.waitForText("Type It", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 204);
                EmulatorFixture.waitForText("Street:", 5000);
                PlaceEntryJobTest.type(0, "500 Pine St");
                PlaceEntryJobTest.type(3, "94102");
                EmulatorFixture.choose(EmulatorFixture.top(), 203); // Done
                Field tracker = PlaceTask.class.getDeclaredField("tracker");
                tracker.setAccessible(true);
                for (int i = 0; i < 150 && ((GpsTracker) tracker.get(maps)).startX == 0; i++)
                    Thread.sleep(100);
                GpsTracker shown = (GpsTracker) tracker.get(maps);
                return new String[] { list, EmulatorFixture.top().getClass().getName(), shown.startX + " " + shown.startY };
            } finally {
                server.close();
            }
        }
    }

    /** Job 29: Maps &amp; Traffic › GO › Address › a typed address: the map moves there. */
    @Test
    public void goMovesTheMapToATypedAddress() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(MapOfAnAddress.class);
        assertTrue(seen[0], seen[0].indexOf("Maps & Traffic") >= 0 && seen[0].indexOf("Current Location") >= 0);
        assertTrue(seen[1], seen[1].endsWith("KeyNavScreen"));
        assertTrue(seen[2], seen[2].startsWith("3778200 -1224"));
    }
}
