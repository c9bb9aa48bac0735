package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;

import server.RouteMateServer;

/**
 * Job 20: the server's suggested detour (205 answered with its picture and the time it saves) is shown as
 * "Suggested Route"; ACCEPT has the navigator ask for the new route from where the car is (31) and the new
 * route's guidance takes the screen. When AVOID ends in CANCEL or in "No Better Route.", guidance goes on: a
 * car that left the route meanwhile is rerouted (31).
 */
public class RerouteJobTest {

    private static Object field(RouteNavigator navigator, String name) throws Exception {
        Field f = RouteNavigator.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(navigator);
    }

    /** Guidance whose AVOID sent 205 (the navigator waits for the detour) while the car left the route. */
    private static NavigationScreen avoided() throws Exception {
        EmulatorFixture.noServer();
        TrafficSummaryJobTest.Entry entry = new TrafficSummaryJobTest.Entry();
        entry.pushScreen(1);
        NavigationScreen guidance = new NavigationScreen(entry);
        RouteNavigator navigator = guidance.navigationController;
        GpsFacade.getInstance().setIndex(6); // the phone's GPS, as the program's start picks it (no track: no fix)
        AppController.navigationController = GpsFacade.getInstance();
        navigator.routeCalculator = new RouteCalculator(navigator, AppController.navigationController, TileManager.instance);
        navigator.routeCalculator.state.currentRoute = new RouteCursor(); // the car's place on the route
        Field task = RouteNavigator.class.getDeclaredField("routeTask");
        task.setAccessible(true);
        task.set(navigator, new RouteCalculatorTask(navigator, AppInfo.getInstance(), PersistentCache.primaryCache));
        if (AppController.preferences == null) { // the prompt player, as AppInfo.startApp sets it up
            PreferenceStore.init(PersistentCache.audioCache, PersistentCache.primaryCache, 1);
            AppController.preferences = PreferenceStore.getInstance();
        }
        navigator.resetPending(); // guidance runs
        navigator.listening = false; // as openTrafficSummary leaves it while the traffic list shows
        Field waiting = RouteNavigator.class.getDeclaredField("waitingTraffic");
        waiting.setAccessible(true);
        waiting.setBoolean(navigator, true); // as sendTrafficReportWithText leaves it when AVOID sent 205
        navigator.onStatusChange(1); // the route engine: the car left the route
        return guidance;
    }

    /** The server's answer to 205: status 64 with the detour's picture, or 90 (no better route). */
    private static void answer(RouteNavigator navigator, int status) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(176, 150, BufferedImage.TYPE_INT_RGB), "png", png);
        TxNode picture = TrafficSummaryJobTest.node(new long[] { 3778200, -12241800, 3777500, -12242400, 60 }, null);
        picture.binary = png.toByteArray();
        TxNode entry = TrafficSummaryJobTest.node(new long[] { 0, 205, status }, null);
        if (status == 64)
            entry.addChild(picture);
        TxNode reply = new TxNode();
        reply.addChild(entry);
        TxNode sent = new TxNode();
        sent.addChild(TrafficSummaryJobTest.node(new long[] { 205 }, null));
        ((RouteCalculatorTask) field(navigator, "routeTask")).processResponse(TxNode.parse(TxNode.serialize(reply), 0), sent, 0, true);
    }

    /**
     * AVOID's "Getting New Route" box is closed, and the list's soft keys put back, before "Suggested Route" is
     * put on the display: closed only by the list's pause while MicroEmulator was showing the new screen, it now
     * and then left the list's BACK/AVOID on the new screen's soft keys (the list is held to make that moment last).
     * ACCEPT goes on with the new route.
     */
    @Test
    public void suggestedRouteIsShownAndAcceptGoesOnWithTheNewRoute() throws Exception {
        NavigationScreen guidance = avoided();
        final RouteNavigator navigator = guidance.navigationController;
        GameCanvas list = EmulatorFixture.top();
        for (int i = 0; i < 200 && ScreenStack.getDisplay().getCurrent() != list; i++)
            Thread.sleep(10);
        guidance.showNotice("Getting New Route"); // as AVOID's reroute choice shows it
        Thread answering = new Thread() {
            public void run() {
                try { answer(navigator, 64); } catch (Exception e) { e.printStackTrace(); }
            }
        };
        Object meanwhile;
        synchronized (list) {
            answering.start();
            Thread.sleep(1500);
            meanwhile = ScreenStack.getDisplay().getCurrent();
        }
        answering.join(5000);
        assertFalse(String.valueOf(meanwhile), meanwhile instanceof SuggestedRouteScreen);

        GameCanvas suggested = EmulatorFixture.top();
        assertTrue(suggested instanceof SuggestedRouteScreen);
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf("1 min faster") >= 0 && shown.indexOf("[image 176x150]") > 0);

        EmulatorFixture.choose(suggested, 42); // ACCEPT
        assertEquals(new Integer(31), field(navigator, "nextState"));
        Field ready = RouteNavigator.class.getDeclaredField("routeReady");
        ready.setAccessible(true);
        ready.setBoolean(navigator, true); // the new route came (applyRouteResult); the route engine reports the car on it:
        navigator.onProgressUpdate("Pine St", "Lark Ave", 2, 0, 100, 500, "Lark Ave", 10, 0);
        assertFalse(EmulatorFixture.top() instanceof SuggestedRouteScreen);
    }

    @Test
    public void cancelOnTheSuggestedRouteLetsGuidanceReroute() throws Exception {
        RouteNavigator navigator = avoided().navigationController;
        answer(navigator, 64);
        EmulatorFixture.choose(EmulatorFixture.top(), 43); // CANCEL
        assertEquals(new Integer(31), field(navigator, "nextState"));
    }

    @Test
    public void noBetterRouteLetsGuidanceReroute() throws Exception {
        RouteNavigator navigator = avoided().navigationController;
        answer(navigator, 90);
        for (int i = 0; i < 100 && !new Integer(31).equals(field(navigator, "nextState")); i++)
            Thread.sleep(50); // "No Better Route." is shown, then the reroute noted meanwhile goes out
        assertEquals(new Integer(31), field(navigator, "nextState"));
    }

    private static String streets(RouteLeg route) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; route != null && i < route.getSatelliteCount(); i++)
            sb.append(route.getSatellite(i).name).append(';');
        return sb.toString();
    }

    /** Key 0 on the guidance of a route the stand-in made (Lark Ave to 300 Cable Ave) while an incident is announced. */
    public static final class KeyZero implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = MapScreenJobTest.start();
            try {
                ProfileHolder profile = ProfileHolder.getInstance(); // as AppInfo.startApp and the login's rules (46) set it
                profile.store = PersistentCache.secondaryCache;
                profile.idList = new int[40];
                GpsFacade.getInstance().setIndex(6); // the phone's GPS, as the program's start picks it (no track: no fix)
                AppController.navigationController = GpsFacade.getInstance();
                TrafficSummaryJobTest.Entry entry = new TrafficSummaryJobTest.Entry();
                entry.pushScreen(1);
                NavigationScreen guidance = new NavigationScreen(entry);
                RouteNavigator navigator = guidance.navigationController;
                guidance.routeSelectedMode = true;
                Address to = new Address(), from = new Address();
                to.latitude = 3777900; to.longitude = -12242129;
                from.latitude = 3777450; from.longitude = -12241940;
                navigator.start(to, from, 1); // the route (34), as startRoute(destination, origin, style) asks it
                for (int i = 0; i < 100 && navigator.getCurrentSegment() == null; i++)
                    Thread.sleep(100);
                RouteLeg before = navigator.getCurrentSegment();
                navigator.routeCalculator = new RouteCalculator(navigator, AppController.navigationController, TileManager.instance);
                RouteCursor car = new RouteCursor(); // the car at the start of the route
                car.segments = before;
                car.set(0, 0, 0, 0, from.latitude, from.longitude, 1);
                navigator.routeCalculator.state.currentRoute = car;
                navigator.onBuffersReady(new int[] { 1 }, new int[] { 200 }); // TrackSelector: an incident 200 ahead
                guidance.onKeyPressed('0');
                RouteLeg after = before;
                for (int i = 0; i < 100 && (after == null || after == before); i++) {
                    Thread.sleep(100);
                    after = navigator.getCurrentSegment();
                }
                return new String[] { streets(before), streets(after) };
            } finally {
                server.close();
            }
        }
    }

    /** Key 0 on an announced incident: the server's route around it (204 answered 64) is the route followed. */
    @Test
    public void keyZeroFollowsTheServersRouteAroundTheIncidentAhead() throws Exception {
        String[] streets = (String[]) EmulatorFixture.inFreshVm(KeyZero.class);
        assertTrue(streets[0], streets[0].indexOf("Harbor St;") >= 0); // the incident's street
        assertTrue(streets[1], streets[1].indexOf("Pine St;") >= 0 && streets[1].indexOf("Harbor St;") < 0);
    }

    /** Drive To 300 Cable Ave from where the demo drive's car is (Lark Ave): the first route (33) and its guidance. */
    public static final class FirstRoute implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = MapScreenJobTest.start();
            try {
                ProfileHolder profile = ProfileHolder.getInstance(); // as AppInfo.startApp and the login's rules (46) set it
                profile.store = PersistentCache.secondaryCache;
                profile.idList = new int[40];
                TxNode rules = new TxNode(); // the traffic rules of the data (refresh, first delay, ...), as the login's reply stores them
                rules.addValue(56);
                rules.addMessage("1");
                rules.addChild(TrafficSummaryJobTest.node(new long[] { 300, 120, 2000, 20000, 0 }, null));
                RecordCache.saveTrafficRuleName("1", rules);
                System.setProperty("routemate.gps.track", "tracks/demo.txt");
                AppController.navigationController = GpsFacade.getInstance();
                AppController.navigationController.setIndex(6);
                AppController.navigationController.moveUp(); // the demo drive's fixes come
                TrafficSummaryJobTest.Entry entry = new TrafficSummaryJobTest.Entry();
                entry.pushScreen(1);
                NavigationScreen guidance = new NavigationScreen(entry);
                RouteNavigator navigator = guidance.navigationController;
                Address to = new Address();
                to.latitude = 3777900; to.longitude = -12242129;
                guidance.startRoute(to, null, 1); // as RouteEntryScreen asks it, no origin: from the car (33)
                Field refresh = NavigationScreen.class.getDeclaredField("refreshTask");
                refresh.setAccessible(true);
                for (int i = 0; i < 150 && refresh.get(guidance) == null; i++)
                    Thread.sleep(100);
                if (refresh.get(guidance) == null)
                    return "no traffic refresh";
                RouteCursor car = new RouteCursor(); // the car at the start of the route (Lark Ave), as the engine follows it
                car.segments = navigator.getCurrentSegment();
                car.set(0, 0, 0, 0, 3777450, -12241940, 1);
                navigator.routeCalculator.state.currentRoute = car;
                ((java.util.TimerTask) refresh.get(guidance)).run(); // the refresh is due: the incidents ahead (201)
                for (int i = 0; i < 50 && !navigator.hasAlternativeRoutes(); i++) {
                    guidance.updateRouteProgress("Harbor St", "Lark Ave", 100, 0, 500, "Lark Ave", 0, false, false); // a fix
                    Thread.sleep(100);
                }
                return navigator.hasAlternativeRoutes() ? "key 0 enabled" : "no incident announced";
            } finally {
                AppController.navigationController.moveDown();
                System.clearProperty("routemate.gps.track");
                server.close();
            }
        }
    }

    /** The first route schedules the traffic refresh; its answer announces the road works ahead (Harbor St): key 0 is enabled. */
    @Test
    public void firstRoutesTrafficRefreshAnnouncesTheIncidentAhead() throws Exception {
        assertEquals("key 0 enabled", EmulatorFixture.inFreshVm(FirstRoute.class));
    }

    /** The threads that run a guidance engine (the navigator's follow loop, toggleRetry2), other than those given. */
    static Set followers(Set others) {
        Set out = new HashSet();
        for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
            Map.Entry thread = (Map.Entry) it.next();
            StackTraceElement[] stack = (StackTraceElement[]) thread.getValue();
            for (int i = 0; i < stack.length; i++)
                if (stack[i].getMethodName().equals("toggleRetry2"))
                    out.add(thread.getKey());
        }
        out.removeAll(others);
        return out;
    }

    /** Guidance of the demo drive to 300 Cable Ave (33), ACCEPT on a suggested route: the engines that follow the car once the new route (31) came. */
    public static final class AcceptedDetour implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = MapScreenJobTest.start();
            Set before = followers(new HashSet()); // engines of other tests
            RouteNavigator navigator = null;
            try {
                GuidanceJobTest.loginRules();
                System.setProperty("routemate.gps.track", "tracks/demo.txt");
                AppController.navigationController = GpsFacade.getInstance();
                AppController.navigationController.setIndex(6);
                AppController.navigationController.moveUp();
                TrafficSummaryJobTest.Entry entry = new TrafficSummaryJobTest.Entry();
                entry.pushScreen(1);
                NavigationScreen guidance = new NavigationScreen(entry);
                navigator = guidance.navigationController;
                Address to = new Address();
                to.latitude = 3777900; to.longitude = -12242129;
                guidance.startRoute(to, null, 1);
                for (int i = 0; i < 150 && followers(before).isEmpty(); i++)
                    Thread.sleep(100); // the route's engine follows the car
                EmulatorFixture.choose(EmulatorFixture.top(), 115); // VIEW › Route Summary (its Traffic Summary's AVOID)
                answer(navigator, 64); // the detour AVOID asked for
                EmulatorFixture.choose(EmulatorFixture.top(), 42); // ACCEPT: the route from the car (31)
                Thread.sleep(4000);
                return followers(before).size() + " " + EmulatorFixture.top().pendingAction;
            } finally {
                if (navigator != null)
                    navigator.stop();
                AppController.navigationController.moveDown();
                System.clearProperty("routemate.gps.track");
                server.close();
            }
        }
    }

    /**
     * After ACCEPT one engine follows the car (the old route's, stopped, was revived by the new one's start: each
     * leaving of the route sent 31 twice), and the new route takes the Suggested Route off: AVOID came from Route
     * Summary, and guidance (104) shows the new route, as after a reroute.
     */
    @Test
    public void afterAcceptOneEngineFollowsTheCar() throws Exception {
        assertEquals("1 104", EmulatorFixture.inFreshVm(AcceptedDetour.class));
    }

    /** The route preview to 300 Cable Ave (34) from Oakland, then from 800 Lark Ave; Avoid Selected on Pine St (207), ACCEPT on its suggested route. */
    public static final class PreviewDetour implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = MapScreenJobTest.start();
            try {
                GuidanceJobTest.loginRules();
                GpsFacade.getInstance().setIndex(6); // the phone's GPS, as the program's start picks it (no track: no fix)
                AppController.navigationController = GpsFacade.getInstance();
                TrafficSummaryJobTest.Entry entry = new TrafficSummaryJobTest.Entry();
                entry.pushScreen(1);
                NavigationScreen guidance = new NavigationScreen(entry);
                RouteNavigator navigator = guidance.navigationController;
                Address to = new Address(), from = new Address();
                to.latitude = 3777900; to.longitude = -12242129;
                from.latitude = 3780440; from.longitude = -12227000; // 500 Harbor St, Oakland: no road of the test area near it
                guidance.startRoute(to, from, 1); // as the Directions screen asks it, with an origin: the preview (34)
                Thread.sleep(1000);
                String refused = EmulatorFixture.shownText();
                EmulatorFixture.top().closeDialog(); // CLOSE
                from.latitude = 3778100; from.longitude = -12241940; // 800 Lark Ave
                guidance.startRoute(to, from, 1);
                for (int i = 0; i < 100 && navigator.getCurrentSegment() == null; i++)
                    Thread.sleep(100);
                RouteLeg before = navigator.getCurrentSegment();
                navigator.handleMatch(new String[] { "Pine St" }, "Getting New Route"); // Avoid Selected in the preview's traffic list
                for (int i = 0; i < 100 && !(EmulatorFixture.top() instanceof SuggestedRouteScreen); i++)
                    Thread.sleep(100);
                EmulatorFixture.choose(EmulatorFixture.top(), 42); // ACCEPT
                RouteLeg after = before;
                for (int i = 0; i < 100 && after == before; i++) {
                    Thread.sleep(100);
                    after = navigator.getCurrentSegment();
                }
                return (refused.indexOf("don't reach the starting point") >= 0 && refused.indexOf("Going To") < 0)
                        + " / " + streets(before) + " / " + streets(after) + " / " + EmulatorFixture.top().getClass().getName();
            } finally {
                server.close();
            }
        }
    }

    /**
     * Job 13: an origin off the roads ends in the server's message (the "Going To" box, shown before the request, is
     * closed by the answer); ACCEPT in the preview shows the server's route around the avoided road, from the
     * preview's own origin, as the preview.
     */
    @Test
    public void acceptInThePreviewShowsTheRouteAroundTheAvoidedRoad() throws Exception {
        assertEquals("true / Lark Ave;Pine St;Fern St;Cable Ave; / Lark Ave;Harbor St;Fern St;Cable Ave; / unnamed.RouteScreen",
                EmulatorFixture.inFreshVm(PreviewDetour.class));
    }
}
