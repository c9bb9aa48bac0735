package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import server.RouteMateServer;

/**
 * Business search against the server stand-in, through the program's Search screens (main menu "Search",
 * RouteEntryScreen mode 3): a keyword search and one with no match (job 22), a place's details stepped to
 * the next and previous result (24), calling it (25), its ratings and reviews (26) and rating it (27).
 * The search centre is set as "Where:" (job 23) leaves it, a place near Lark Ave, since no GPS runs here.
 */
public class BusinessSearchJobTest {

    private static final class Home extends BaseScreen {
        Home() { super(null); }
        public Displayable createScreen(int id) {
            return AppInfo.createMessageScreen(1, "RouteMate", "", 4, 2, this, null);
        }
    }

    /** The Search form of a signed-in user, its Where: a place near 220 Lark Ave. */
    static SearchController2 searchForm() throws Exception {
        RecordCache.saveLoginInfo(ServerAccountJobTest.KNOWN_PHONE, "4821", "user" + ServerAccountJobTest.KNOWN_PHONE);
        Home home = new Home();
        home.pushScreen(1);
        RouteEntryScreen entry = new RouteEntryScreen(home, 3);
        entry.open();
        EmulatorFixture.waitForText("Where:", 5000);
        Address near = new Address();
        near.latitude = 3777700;
        near.longitude = -12241950;
        entry.reviewTask.controller.put(SearchController2.locationKey, near);
        entry.reviewTask.controller.put(SearchController2.orderKey, new Integer(0));
        return entry.reviewTask;
    }

    /** What: the keyword typed on its own form (screen 44), then Search. */
    static String search(String keyword, String expected) throws Exception {
        EmulatorFixture.choose(EmulatorFixture.top(), 4);
        EmulatorFixture.waitForText("Name or keyword:", 5000);
        MenuScreen form = (MenuScreen) EmulatorFixture.top();
        form.createMenu(0).setText(keyword);
        EmulatorFixture.choose(form, 1240);
        EmulatorFixture.waitForText("Where:", 5000);
        EmulatorFixture.choose(EmulatorFixture.top(), 1202);
        String shown = EmulatorFixture.waitForText(expected, 15000);
        if (EmulatorFixture.waitForText("\nTip\n", 1000).indexOf("\nTip\n") >= 0) {
            GameCanvas results = EmulatorFixture.top(); // the results' first-time tip is closed by its left key
            shown += "left key on the tip: " + results.leftCommand.getLabel() + "\n";
            results.commandAction(results.leftCommand, results);
            Thread.sleep(300);
            if (EmulatorFixture.shownText().indexOf("\nTip\n") >= 0) {
                shown += "the tip stayed\n";
            }
        }
        return shown;
    }

    public static final class KeywordSearch implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                searchForm();
                String none = search("Nowhere Cafe", "No matches found");
                return new String[] { "", none };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void aNameWithNoMatchGetsTheClientsMessage() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(KeywordSearch.class);
        assertTrue(seen[1], seen[1].indexOf("No matches found for your search criteria.") >= 0);
    }

    public static final class Found implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                searchForm();
                return search("coffee", "Fern Street Coffee");
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void keywordSearchListsNearbyPlacesByDistance() throws Exception {
        String list = (String) EmulatorFixture.inFreshVm(Found.class);
        int lark = list.indexOf("Bay Coffee Lark");
        int harbor = list.indexOf("Bay Coffee Harbor");
        int cable = list.indexOf("Bay Coffee Cable");
        int fern = list.indexOf("Fern Street Coffee");
        assertTrue(list, list.indexOf("Results") >= 0 && lark > 0 && lark < harbor && harbor < cable && cable < fern);
        assertTrue(list, list.indexOf("Bay Coffee Oakland") < 0 && list.indexOf("Pizza") < 0);
        assertTrue(list, list.indexOf("left key on the tip: CLOSE\n") >= 0 && list.indexOf("the tip stayed") < 0);
    }

    public static final class DetailsAndCall implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                searchForm();
                search("coffee", "Fern Street Coffee");
                EmulatorFixture.choose(EmulatorFixture.top(), 100);
                String first = EmulatorFixture.waitForText("Call 4155550201", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 230); // the next result (RIGHT)
                String next = EmulatorFixture.waitForText("Call 4155550209", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 229); // the previous one (LEFT)
                String back = EmulatorFixture.waitForText("Call 4155550201", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 225); // View Reviews
                EmulatorFixture.waitForText("ratings)", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 2); // BACK to the place
                EmulatorFixture.waitForText("Call 4155550201", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 218);
                Thread.sleep(500);
                String call = EmulatorFixture.shownText() + " " + RouteEntryScreen.callMessage;
                return new String[] { first, next, back, call };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void placeDetailsStepToTheNextAndPreviousResultAndOfferTheCall() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(DetailsAndCall.class);
        assertTrue(seen[0], seen[0].indexOf("220 Lark Ave") >= 0 && seen[0].indexOf("View Reviews") >= 0);
        assertTrue(seen[1], seen[1].indexOf("320 Harbor St") >= 0);
        assertTrue(seen[2], seen[2].indexOf("220 Lark Ave") >= 0);
        assertTrue(seen[3], seen[3].startsWith("Call") && seen[3].endsWith(" 4155550201")); // after View Reviews › BACK, the place's own number
    }

    public static final class ReviewsAndRating implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                searchForm();
                search("coffee", "Fern Street Coffee");
                EmulatorFixture.choose(EmulatorFixture.top(), 100);
                EmulatorFixture.waitForText("220 Lark Ave", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 225);
                String summary = EmulatorFixture.waitForText("ratings)", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 1229);
                String list = EmulatorFixture.waitForText("Best espresso", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 100);
                String review = EmulatorFixture.waitForText("(1 of 2)", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 1233); // the next review (RIGHT)
                String next = EmulatorFixture.waitForText("(2 of 2)", 15000);
                return new String[] { summary, list, review, next };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void reviewsOfAPlaceAreListedAndRead() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(ReviewsAndRating.class);
        assertTrue(seen[0], seen[0].indexOf("(2 ratings)") >= 0 && seen[0].indexOf("Coffee") >= 0);
        assertTrue(seen[1], seen[1].indexOf("Good") >= 0 && seen[1].indexOf("5 Stars - Dana T.") >= 0);
        assertTrue(seen[2], seen[2].indexOf("A bit crowded in the morning.") >= 0);
        assertTrue(seen[3], seen[3].indexOf("Quick service and good coffee.\n-") >= 0); // the review's own layout
    }

    public static final class BrandSuggestion implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.signedIn(); // the login brings the brand names
            try {
                searchForm();
                EmulatorFixture.choose(EmulatorFixture.top(), 4);
                EmulatorFixture.waitForText("Name or keyword:", 5000);
                MenuScreen form = (MenuScreen) EmulatorFixture.top();
                form.keyPressed('b');
                form.keyPressed('a');
                StringBuffer offered = new StringBuffer(form.getEntryText(0)).append('\n');
                long end = System.currentTimeMillis() + 5000;
                while (form.getSideBar().getChildCount() == 0 && System.currentTimeMillis() < end)
                    Thread.sleep(20);
                for (int i = 0; i < form.getSideBar().getChildCount(); i++)
                    offered.append(((ScrollingLabel) form.getSideBar().getChild(i)).text).append('\n');
                return offered.toString();
            } finally {
                server.close();
            }
        }
    }

    /** Job 22: typing a name offers the brands that start with it. */
    @Test
    public void typedLettersSuggestTheBrandsThatStartWithThem() throws Exception {
        String offered = (String) EmulatorFixture.inFreshVm(BrandSuggestion.class);
        assertTrue(offered, offered.startsWith("BA\n") && offered.indexOf("\nBAY COFFEE\n") > 0);
    }

    public static final class Rate implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            try {
                searchForm();
                search("coffee", "Fern Street Coffee");
                EmulatorFixture.choose(EmulatorFixture.top(), 101);
                EmulatorFixture.waitForText("320 Harbor St", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 225);
                String before = EmulatorFixture.waitForText("Rate This", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 1228);
                EmulatorFixture.waitForText("Enter rating", 5000);
                RatingForm form = (RatingForm) EmulatorFixture.top();
                form.keyPressed('4');
                EmulatorFixture.choose(form, 1227);
                String done = EmulatorFixture.waitForText("successfully submitted", 15000);
                EmulatorFixture.waitForText("320 Harbor St", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 225);
                String after = EmulatorFixture.waitForText("(1 rating)", 15000);
                SearchController2 reviews = (SearchController2) EmulatorFixture.top().listener;
                RecordParser summary = (RecordParser) reviews.controller.get(SearchController.KEY_QUERY);
                return new Object[] { before, done, after, new Integer(summary.averageRating) };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void ratingAPlaceIsKeptAndChangesItsSummary() throws Exception {
        Object[] seen = (Object[]) EmulatorFixture.inFreshVm(Rate.class);
        assertTrue((String) seen[0], ((String) seen[0]).indexOf("(Not yet rated)") >= 0);
        assertTrue((String) seen[1], ((String) seen[1]).indexOf("4 stars successfully submitted.") >= 0);
        assertTrue((String) seen[2], ((String) seen[2]).indexOf("(1 rating)") >= 0);
        assertTrue("" + seen[3], ((Integer) seen[3]).intValue() == 40);
    }

    public static final class SearchNear implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = ServerAccountJobTest.signedIn();
            try {
                RecordCache.loadMenuData(); // the places list the login brought, as the main menu loads it
                SearchController2 search = searchForm();
                EmulatorFixture.choose(EmulatorFixture.top(), 1218); // Where:
                EmulatorFixture.waitForText("Search Near", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 104); // Address
                EmulatorFixture.waitForText("Type It", 5000);
                EmulatorFixture.choose(EmulatorFixture.top(), 204);
                EmulatorFixture.waitForText("Street:", 5000);
                PlaceEntryJobTest.type(0, "500 Pine St");
                PlaceEntryJobTest.type(3, "94102");
                EmulatorFixture.choose(EmulatorFixture.top(), 203); // Done
                String form = EmulatorFixture.waitForText("500 Pine St,San Francisco", 15000);
                Address where = (Address) search.controller.get(SearchController2.locationKey);
                return new String[] { form, where.latitude + " " + where.longitude };
            } finally {
                server.close();
            }
        }
    }

    /** Job 23: Where: › Search Near › a typed address; the Search form then searches around it. */
    @Test
    public void searchNearATypedAddressSetsWhere() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(SearchNear.class);
        assertTrue(seen[0], seen[0].indexOf("Where:") >= 0 && seen[0].indexOf("Search") >= 0);
        assertTrue(seen[1], seen[1].startsWith("3778200 -1224"));
    }
}
