package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import server.RouteMateServer;

/**
 * Drive To against the server stand-in, through the program's own Drive To screens (RouteEntryScreen mode 0):
 * a typed street address (job 6), an intersection (7), a city picked from the City prompt's suggestions (9)
 * and an airport found by its code (10). Each ends with the found place as the trip's destination.
 */
public class PlaceEntryJobTest {

    private static final class Home extends BaseScreen {
        Home() { super(null); }
        public Displayable createScreen(int id) {
            return AppInfo.createMessageScreen(1, "RouteMate", "", 4, 2, this, null);
        }
    }

    /**
     * Drive To of a signed-in user, its row chosen (104 Address ... 108 Airport): the screen that row opens
     * (the list itself is the server's menu data, not kept here).
     */
    private static RouteEntryScreen driveTo(int row, String shows) throws Exception {
        RecordCache.saveLoginInfo(ServerAccountJobTest.KNOWN_PHONE, "4821", "user" + ServerAccountJobTest.KNOWN_PHONE);
        Home home = new Home();
        home.pushScreen(1);
        GpsFacade.getInstance().setIndex(6); // the phone's GPS, as the program's start picks it (no track: no fix)
        RouteEntryScreen entry = new RouteEntryScreen(home, 0);
        entry.pushScreen(row == 104 ? 3 : row == 105 ? 12 : row == 106 ? 13 : 7);
        if (row == 104 || row == 105) {
            EmulatorFixture.waitForText("Type It", 5000);
            EmulatorFixture.choose(EmulatorFixture.top(), 204);
        }
        EmulatorFixture.waitForText(shows, 5000);
        return entry;
    }

    /** Text typed into a row's field (the screen hears of the change, as of keys). */
    static void type(int row, String text) throws Exception {
        MenuScreen form = (MenuScreen) EmulatorFixture.top();
        form.selectAbsoluteIndex(row);
        form.getEntry(row).input.setInputText(text);
    }

    /** The trip's destination once the entry starts the route, as "street|city|state|lat|lon". */
    private static String destination(RouteEntryScreen entry) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Address dest;
        while ((dest = (Address) entry.dataStore.lookup(RouteEntryScreen.destinationKey)) == null
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return dest == null ? "none: " + EmulatorFixture.shownText()
                : dest.street + "|" + dest.city + "|" + dest.state + "|" + dest.latitude + "|" + dest.longitude;
    }

    private static Object run(Class job) throws Exception {
        return EmulatorFixture.inFreshVm(job);
    }

    public static final class StreetAddress implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                RouteEntryScreen entry = driveTo(104, "Street:");
                type(0, "300 Lark Ave");
                type(3, "94102");
                String form = EmulatorFixture.shownText();
                EmulatorFixture.choose(EmulatorFixture.top(), 203); // Done
                return new String[] { form, destination(entry) };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void aTypedAddressWithAZipBecomesTheDestination() throws Exception {
        String[] seen = (String[]) run(StreetAddress.class);
        assertTrue(seen[0], seen[0].indexOf("Done") >= 0);
        assertTrue(seen[1], seen[1].startsWith("300 Lark Ave|San Francisco|CA|"));
    }

    public static final class OtherCity implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                RouteEntryScreen entry = driveTo(104, "Street:");
                type(0, "250 Harbor St");
                MenuScreen form = (MenuScreen) EmulatorFixture.top();
                form.setEntryName(1, "San Mateo"); // typed, not picked from the suggestions
                form.setEntryName(2, "CA");
                EmulatorFixture.choose(form, 203); // Done
                String cities = EmulatorFixture.waitForText("Oakland", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 100); // San Francisco
                String picked = destination(entry);
                entry = driveTo(104, "Street:");
                type(0, "300 Bay St");
                form = (MenuScreen) EmulatorFixture.top();
                form.setEntryName(1, "Oakland"); // only San Francisco has Bay St: no list
                form.setEntryName(2, "CA");
                EmulatorFixture.choose(form, 203); // Done
                return new String[] { cities, picked, destination(entry) };
            } finally {
                server.close();
            }
        }
    }

    /** Job 6: a street not in the typed city lists the cities that have it; the one picked (or the only one) is driven to. */
    @Test
    public void aStreetInOtherCitiesIsFoundInThePickedOne() throws Exception {
        String[] seen = (String[]) run(OtherCity.class);
        assertTrue(seen[0], seen[0].indexOf("San Francisco, CA 94102\nOakland, CA 94612") >= 0);
        assertTrue(seen[1], seen[1].startsWith("250 Harbor St|San Francisco|CA|"));
        assertTrue(seen[2], seen[2].startsWith("300 Bay St|San Francisco|CA|"));
    }

    public static final class Intersection implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                RouteEntryScreen entry = driveTo(105, "Street 1");
                MenuScreen form = (MenuScreen) EmulatorFixture.top();
                String empty = "Done shown: " + ((Widget) form.getEntry(5)).enabled;
                type(0, "Lark");
                type(1, "Harbor");
                type(4, "94102");
                String filled = "Done shown: " + ((Widget) form.getEntry(5)).enabled;
                EmulatorFixture.choose(form, 203); // Done
                return new String[] { empty, filled, destination(entry) };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void anIntersectionIsWhereTheTwoStreetsCross() throws Exception {
        String[] seen = (String[]) run(Intersection.class);
        assertEquals("Done shown: false", seen[0]); // offered only once the fields suffice
        assertEquals("Done shown: true", seen[1]);
        assertEquals("Lark Ave AT Harbor St|San Francisco|CA|3777600|-12241940", seen[2]); // the client's own form
    }

    public static final class City implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                Address before = new Address(); // a city looked up before: the prompt suggests it
                before.kind = 5;
                before.city = "Oakland";
                before.state = "CA";
                before.id = "OAKLAND,CA";
                RecordCache.addCityToCache(before);
                RouteEntryScreen entry = driveTo(106, "enter state");
                type(0, "Oa"); // the City prompt opens with its suggestions
                GameCanvas shown = EmulatorFixture.top();
                long end = System.currentTimeMillis() + 5000;
                while (shown.infoPanel.getChildCount() == 0 && System.currentTimeMillis() < end)
                    Thread.sleep(20);
                String prompt = ((ScrollingLabel) shown.infoPanel.getChild(0)).text;
                EmulatorFixture.press(shown, Canvas.DOWN);
                EmulatorFixture.press(shown, Canvas.FIRE);
                return new String[] { prompt, destination(entry) };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void aCityPickedFromTheSuggestionsBecomesTheDestination() throws Exception {
        String[] seen = (String[]) run(City.class);
        assertEquals("Oakland,CA", seen[0]);
        assertEquals("|Oakland|CA|3780440|-12227110", seen[1].replaceFirst("^null", ""));
    }

    public static final class Airport implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            System.setProperty("routemate.gps.track", "tracks/demo.txt"); // the car in the test area
            try {
                RouteEntryScreen entry = driveTo(108, "3-Letter Code or Name:");
                AppController.navigationController = GpsFacade.getInstance(); // the phone GPS, as the program starts it
                AppController.navigationController.moveUp();
                type(0, "SFO");
                EmulatorFixture.choose(EmulatorFixture.top(), 203); // Done
                String details = EmulatorFixture.waitForText("Drive To", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 207);
                String destination = destination(entry);
                long end = System.currentTimeMillis() + 20000;
                NavigationScreen session; // taken once the route request starts
                while ((session = entry.routeRequest) == null && System.currentTimeMillis() < end)
                    Thread.sleep(20);
                if (session == null) // no route asked: what the screen showed
                    return new String[] { details, destination, EmulatorFixture.shownText() };
                String shown = "";
                while (session.navigationController.getCurrentSegment() == null && shown.indexOf("reach") < 0
                        && System.currentTimeMillis() < end) {
                    Thread.sleep(200);
                    shown = EmulatorFixture.shownText();
                }
                String routed = session.navigationController.getCurrentSegment() != null ? "routed" : shown;
                session.cancelRoute(); // no guidance goes on behind the next tests
                return new String[] { details, destination, routed };
            } finally {
                GpsFacade.getInstance().moveDown();
                System.clearProperty("routemate.gps.track");
                server.close();
            }
        }
    }

    @Test
    public void anAirportFoundByItsCodeIsDrivenTo() throws Exception {
        String[] seen = (String[]) run(Airport.class);
        assertTrue(seen[0], seen[0].indexOf("San Francisco International") >= 0);
        assertTrue(seen[1], seen[1].indexOf("|3762130|-12237900") > 0);
        assertEquals("routed", seen[2]); // a road of the test area leads there
    }

    public static final class AirportName implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.signedIn(); // the login brought the airports
            try {
                long end = System.currentTimeMillis() + 10000;
                while (RecordCache.getAirport() == null && System.currentTimeMillis() < end)
                    Thread.sleep(20);
                driveTo(108, "3-Letter Code or Name:");
                AppController.navigationController = GpsFacade.getInstance(); // the phone GPS, as the program starts it
                MenuScreen form = (MenuScreen) EmulatorFixture.top();
                type(0, "SAN");
                end = System.currentTimeMillis() + 5000;
                while (form.infoPanel.getChildCount() != 2 && System.currentTimeMillis() < end) // the two of "SAN"
                    Thread.sleep(20);
                String suggested = ((ScrollingLabel) form.infoPanel.getChild(1)).text;
                for (int i = 0; i < 3; i++) // into the suggestions and on past them
                    EmulatorFixture.press(form, Canvas.DOWN);
                String done = form.getEntryText(0) + " " + form.getSelectedIndex();
                EmulatorFixture.choose(form, 203); // Done
                return new String[] { suggested, done, EmulatorFixture.waitForText("San Jose International", 15000) };
            } finally {
                server.close();
            }
        }
    }

    /** Job 10: a typed name that has suggestions is sent as typed with Done, below the suggestions. */
    @Test
    public void aTypedAirportNameIsSentWithDone() throws Exception {
        String[] seen = (String[]) run(AirportName.class);
        assertEquals("SJC:San Jose International", seen[0]);
        assertEquals("SAN 1", seen[1]); // the typed text again, Done focused
        assertTrue(seen[2], seen[2].indexOf("San Francisco International") >= 0 && seen[2].indexOf("Oakland") < 0);
    }

    public static final class Received implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.signedIn(); // Sam shared an address with this user
            try {
                GpsFacade.getInstance().setIndex(6);
                Home home = new Home();
                home.pushScreen(1);
                home.handleResult(EmulatorFixture.top(), 10001); // View, on the "shared with you" notice
                String list = EmulatorFixture.waitForText("From Sam 4155550188", 15000);
                EmulatorFixture.press(EmulatorFixture.top(), Canvas.FIRE); // on the focused row
                String details = EmulatorFixture.waitForText("560 Harbor St", 5000);
                RouteEntryScreen entry = (RouteEntryScreen) EmulatorFixture.top().listener;
                EmulatorFixture.choose(EmulatorFixture.top(), 207); // Drive To
                NavigationScreen session = entry.routeRequest;
                String going = EmulatorFixture.waitForText("Going To", 10000);
                TileManager.initCaches(); // the map's caches, which the guidance map would have set up
                TileManager.memoryStore = TileManager.pendingStore = TileManager.tileStore = new MemoryStore();
                session.handleResult(EmulatorFixture.top(), -112); // the session ends (HOME, YES)
                return new String[] { list, details, going };
            } finally {
                server.close();
            }
        }
    }

    /** Jobs 39, 38 and 11: the shared address comes with the sync, is listed with its sender and driven to. */
    @Test
    public void aReceivedAddressIsSyncedListedAndDrivenTo() throws Exception {
        String[] seen = (String[]) run(Received.class);
        assertTrue(seen[0], seen[0].indexOf("Received Addresses") >= 0 && seen[0].indexOf("Sam's office") >= 0);
        assertTrue(seen[1], seen[1].indexOf("Drive To") >= 0);
        assertTrue(seen[2], seen[2].indexOf("560 Harbor St") >= 0);
    }

    public static final class ReceivedWithAFix implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.signedIn();
            try {
                System.setProperty("routemate.gps.track", "tracks/demo.txt");
                AppController.navigationController = GpsFacade.getInstance();
                AppController.navigationController.setIndex(6);
                AppController.navigationController.moveUp(); // the demo drive's fixes come
                Home home = new Home();
                home.pushScreen(1);
                home.handleResult(EmulatorFixture.top(), 10001);
                EmulatorFixture.waitForText("From Sam 4155550188", 15000);
                EmulatorFixture.press(EmulatorFixture.top(), Canvas.FIRE);
                EmulatorFixture.waitForText("560 Harbor St", 5000);
                final GameCanvas details = EmulatorFixture.top();
                final RouteEntryScreen entry = (RouteEntryScreen) details.listener;
                Thread.sleep(4000); // fixes enough for the navigator's GPS waiter to answer at once
                // Drive To while the worker pool's idle list is held: the waiter it queues is taken by a worker that
                // was busy till then, and answers before the navigator has stored it (seen by use, now and then)
                final boolean[] go = { false };
                final NavigationScreen[] session = { null };
                DelayedTask.create(new ValueListener() {
                    public void onValue(int id) throws Exception {
                        synchronized (go) { while (!go[0]) go.wait(); }
                    }
                }, 0);
                Field runner = DelayedTask.class.getDeclaredField("runner"), idle = WorkerPool.class.getDeclaredField("idleLock");
                runner.setAccessible(true);
                idle.setAccessible(true);
                WorkerPool pool = (WorkerPool) runner.get(null);
                Thread driveTo = new Thread() {
                    public void run() {
                        try { EmulatorFixture.choose(details, 207); } catch (Exception e) { } // Drive To
                        session[0] = entry.routeRequest;
                    }
                };
                synchronized (idle.get(pool)) {
                    driveTo.start();
                    for (long end = System.currentTimeMillis() + 10000; pool.pending.isEmpty() && System.currentTimeMillis() < end; )
                        Thread.sleep(10);
                    synchronized (go) { go[0] = true; go.notify(); }
                    Thread.sleep(1500);
                }
                driveTo.join(10000);
                Field state = RouteNavigator.class.getDeclaredField("nextState");
                state.setAccessible(true);
                RouteNavigator navigator = session[0].navigationController;
                for (long end = System.currentTimeMillis() + 5000; state.getInt(navigator) != 33 && System.currentTimeMillis() < end; )
                    Thread.sleep(20);
                int asked = state.getInt(navigator);
                if (session[0].parent == null)
                    session[0].parent = home; // guidance went up to the main menu, which is not here
                TileManager.initCaches();
                TileManager.memoryStore = TileManager.pendingStore = TileManager.tileStore = new MemoryStore();
                session[0].handleResult(EmulatorFixture.top(), -112); // the session ends (HOME, YES)
                return new Integer(asked);
            } finally {
                AppController.navigationController.moveDown();
                System.clearProperty("routemate.gps.track");
                server.close();
            }
        }
    }

    /** Job 11 with a GPS fix at hand: the route (33) is asked for even when the fix waiter answers at once. */
    @Test
    public void aReceivedAddressIsDrivenToWhenTheFixIsAtHand() throws Exception {
        assertEquals(new Integer(33), run(ReceivedWithAFix.class)); // the route from the fixes was asked for
    }

    public static final class NewFavorite implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.signedIn();
            try {
                RecordCache.loadMenuData(); // the places list the login brought, as the main menu loads it
                Home home = new Home();
                home.pushScreen(1);
                new RouteEntryScreen(home, 10).open(); // Tools & Extras › My Favorites
                EmulatorFixture.waitForText("Create New Favorite", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 1238);
                String select = EmulatorFixture.waitForText("Select Address", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 104); // Address
                EmulatorFixture.waitForText("Type It", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 204);
                EmulatorFixture.waitForText("Street:", 5000);
                type(0, "500 Pine St");
                type(3, "94102");
                EmulatorFixture.choose(EmulatorFixture.top(), 203); // Done
                String form = EmulatorFixture.waitForText("Create Favorite", 15000);
                MenuScreen favorite = (MenuScreen) EmulatorFixture.top();
                favorite.createMenu(2).setText("Gym");
                EmulatorFixture.choose(favorite, 32); // Save
                String saved = EmulatorFixture.waitForText(FavoritesScreen.SAVED_MSG, 10000);
                return new String[] { select, form, saved, "" + FavoritesManager.hasFavorite("Gym") };
            } finally {
                server.close();
            }
        }
    }

    /** Job 34: My Favorites › Create New Favorite › a typed address, labelled and saved. */
    @Test
    public void aFavoriteIsCreatedFromATypedAddress() throws Exception {
        String[] seen = (String[]) run(NewFavorite.class);
        assertTrue(seen[0], seen[0].indexOf("Favorites") < 0); // Select Address offers no favourites
        assertTrue(seen[1], seen[1].indexOf("500 Pine St") >= 0);
        assertTrue(seen[2], seen[2].indexOf(FavoritesScreen.SAVED_MSG) >= 0);
        assertEquals("true", seen[3]);
    }

    public static final class SpeakIt implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.signedIn(); // the login brought the number to call
            try {
                Home home = new Home();
                home.pushScreen(1);
                RecordCache.loadMenuData(); // as the main menu reads the Drive To list the login brought
                RouteEntryScreen entry = new RouteEntryScreen(home, 0);
                entry.open(); // Drive To
                EmulatorFixture.choose(EmulatorFixture.top(), 107); // Business
                EmulatorFixture.choose(EmulatorFixture.top(), 2); // BACK
                EmulatorFixture.choose(EmulatorFixture.top(), 104); // Address
                EmulatorFixture.waitForText("Speak It", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 205);
                javax.microedition.lcdui.Form call = (javax.microedition.lcdui.Form) ScreenStack.peekScreen();
                entry.commandAction(RouteEntryScreen.backCommand, call); // CALL
                return call.getTitle() + " " + EmulatorFixture.requests + " " + EmulatorFixture.destroyed;
            } finally {
                server.close();
            }
        }
    }

    /** Job 8: Address › Speak It (after a look at Business) shows the "Call" form; CALL dials the server's voice-entry number and ends. */
    @Test
    public void speakItCallsTheVoiceEntryNumber() throws Exception {
        assertEquals("Call [tel:4155550100] true", run(SpeakIt.class));
    }

    public static final class Completion implements Callable {
        public Object call() throws Exception {
            EmulatorFixture.freshPhone();
            Address recent = new Address();
            recent.street = "450 Oakland International (OAK)"; // longer than the field once completed
            FavoritesManager.saveFavorite(FavoritesManager.newStopFavorite(recent, false));
            recent = new Address();
            recent.street = "300 Cable Ave";
            recent.city = "San Francisco";
            recent.state = "CA";
            FavoritesManager.saveFavorite(FavoritesManager.newStopFavorite(recent, false));
            driveTo(104, "Street:");
            type(0, "3");
            MenuScreen form = (MenuScreen) EmulatorFixture.top();
            String line = form.getEntryName(0) + "|" + form.getEntryText(1) + "|" + form.getEntryText(2);
            type(0, "100 ");
            form.keyPressed(Config.settings.leftSoftKey); // CLOSE on the tip
            form.keyPressed('c');
            String street = form.getEntryName(0);
            form.keyPressed('a');
            form.keyPressed('r'); // the letters typed next replace the completed rest
            String typed = form.getEntryName(0);
            type(0, "100 ");
            form.keyPressed('o');
            form.keyPressed('x');
            return line + " " + street + " " + typed + " " + form.getEntryName(0);
        }
    }

    /** Job 6: the first letter typed completes the line of a recent place; a street name keeps its house number. */
    @Test
    public void typingCompletesFromRecentPlacesKeepingWhatWasTyped() throws Exception {
        assertEquals("300 Cable Ave|San Francisco|CA 100 Cable Ave 100 CAR 100 OX", run(Completion.class));
    }

    public static final class UpFromCity implements Callable {
        public Object call() throws Exception {
            EmulatorFixture.freshPhone();
            driveTo(104, "Street:");
            MenuScreen form = (MenuScreen) EmulatorFixture.top();
            form.keyPressed(Config.settings.leftSoftKey); // CLOSE on the tip
            type(0, "100 Pine St");
            EmulatorFixture.press(form, Canvas.DOWN);
            int city = form.getSelectedIndex();
            EmulatorFixture.press(form, Canvas.UP); // no stop on the City row's label
            form.keyPressed('x');
            return city + " " + form.getSelectedIndex() + " " + form.getEntryName(0);
        }
    }

    /** Job 6: one key moves between the Street and City fields (City enabled by the form) and typed letters land there. */
    @Test
    public void oneUpFromCityReachesTheStreetField() throws Exception {
        assertEquals("1 0 100 Pine StX", run(UpFromCity.class));
    }

    public static final class OtherCityHeld implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                driveTo(104, "Street:");
                type(0, "250 Harbor St");
                MenuScreen form = (MenuScreen) EmulatorFixture.top();
                form.setEntryName(1, "San Mateo");
                form.setEntryName(2, "CA");
                boolean formMeanwhile;
                synchronized (form) { // held: the form's "Getting Address" box cannot put its soft keys back
                    EmulatorFixture.choose(form, 203); // Done
                    for (long end = System.currentTimeMillis() + 15000; EmulatorFixture.top() == form && System.currentTimeMillis() < end; )
                        Thread.sleep(20); // the cities that have the street, pushed
                    Thread.sleep(1000);
                    formMeanwhile = ScreenStack.getDisplay().getCurrent() == form;
                }
                return new Object[] { Boolean.valueOf(formMeanwhile), EmulatorFixture.waitForText("Oakland", 15000) };
            } finally {
                server.close();
            }
        }
    }

    /**
     * Job 6: the cities that have the street are put on the display only once "Getting Address" is closed. Left to
     * the form's pause while MicroEmulator was already showing them, the form's soft keys were put back at the same
     * time as the list's, and now and then MicroEmulator's event thread ended on it (IndexOutOfBounds in its
     * CommandManager.updateCommands): the form stayed on the display and no key did anything.
     */
    @Test
    public void theCitiesAreShownOnlyOnceGettingAddressIsClosed() throws Exception {
        Object[] seen = (Object[]) run(OtherCityHeld.class);
        assertEquals(Boolean.TRUE, seen[0]);
        assertTrue((String) seen[1], ((String) seen[1]).indexOf("San Francisco, CA 94102\nOakland, CA 94612") >= 0);
    }
}
