package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs started from the main menu screens, run on a headless MicroEmulator phone (no window):
 * the hidden server-address menu, login, the new-version check, the support call and rating.
 */
public class StartupJobsTest {

    /** The parent of the screen under test: keeps the results it is handed. */
    private static final class Parent extends BaseScreen {
        final Vector results = new Vector();
        Parent() { super(null); }
        public Displayable createScreen(int id) { return null; }
        public void onChildResult(BaseScreen child, int result) { results.addElement(new Integer(result)); }
    }

    /** The GPS feed before a test put its own in. */
    private ListMenu gpsBefore;

    @Before
    public void freshPhone() throws Exception {
        EmulatorFixture.freshPhone();
        gpsBefore = AppController.navigationController;
    }

    @After
    public void gpsBack() {
        AppController.navigationController = gpsBefore;
        AppController.navigating = false;
    }

    private static GameCanvas top() {
        return (GameCanvas) ScreenStack.peekScreen();
    }

    /** The command ids of the rows in the screen's lower list (its choices). */
    private static String rowIds(MenuScreen screen) {
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < screen.bottomList.children.size(); i++) {
            ids.append(' ').append(((ItemScreen) screen.bottomList.getChild(i)).menuId);
        }
        return ids.toString().trim();
    }

    private static void keys(GameCanvas screen, String typed) {
        for (int i = 0; i < typed.length(); i++) screen.keyPressed(typed.charAt(i));
    }

    // --- hidden debug menu (MainMenuScreen) ---

    @Test
    public void debugMenuOnExitScreenStoresTypedServerAddressAndConnectsToIt() {
        RecordCache.saveServerAddress("oldhost:1:2:3");
        MainMenuScreen menu = new MainMenuScreen(null);
        menu.pushScreen(4);
        GameCanvas exit = top();
        keys(exit, "#*131");

        MenuScreen ip = (MenuScreen) top();
        assertEquals(2, ip.pendingAction);
        assertEquals("oldhost:1:2:3", ip.createMenu(0).getText());
        ip.createMenu(0).setText("127.0.0.1:46003:46002:46001");
        menu.handleResult(ip, 4);

        assertEquals("127.0.0.1:46003:46002:46001", RecordCache.getServerAddress());
        assertEquals("127.0.0.1", ConnectionManager.serverHost);
        assertEquals(46003, ConnectionManager.secondaryPort);
        assertEquals(46002, ConnectionManager.tcpPort);
        assertEquals(46001, ConnectionManager.udpPort);
        assertSame(exit, top());
    }

    @Test
    public void debugMenuOpensOnlyAfterTheWholeSequence() {
        MainMenuScreen menu = new MainMenuScreen(null);
        menu.pushScreen(4);
        GameCanvas exit = top();
        keys(exit, "#*11");
        assertSame(exit, top());
        keys(exit, "3");
        keys(exit, "4");
        assertEquals(5, top().pendingAction);
    }

    // --- after login: GPS, nearby-city fix, disclaimer, main menu (MainMenuScreen) ---

    /** A GPS feed with one fix; counts restarts. */
    private static final class Gps extends SampleCollector {
        int restarts;
        Gps(TrafficSample fix) { fix.loaded = true; addSample(fix); }
        public TrafficSample[] fetchSamples() { return null; }
        public int getCursor() { return 6; }
        public void moveUp() { restarts++; }
        public void moveDown() {}
    }

    @Test
    public void loginStartsGpsSavesFirstFixAndShowsDisclaimerThenMainMenu() throws Exception {
        Gps gps = new Gps(new TrafficSample(1L, 3739000, -12203000, 0, 0, 0, 0));
        AppController.navigationController = gps;
        AppController.navigating = false;
        AppController.phoneNumber = null;
        RecordCache.saveCitiesVersion(new int[] {3739000, -12203000, 50000});  // cities known here
        MainMenuScreen menu = new MainMenuScreen(null);

        menu.onChildResult(new Parent(), 0);
        assertEquals(1, gps.restarts);
        assertEquals(6, top().pendingAction);
        for (int i = 0; i < 150 && !Arrays.asList(RecordStore.listRecordStores()).contains("Latest Fix"); i++) {
            Thread.sleep(100);
        }
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("Latest Fix"));

        menu.handleResult(top(), 4);
        assertEquals("101 102 103 104", rowIds((MenuScreen) top()));
        assertEquals(1, ScreenStack.screenCount());
    }

    // --- login (LoginController) ---

    private static void report(LoginController login, int event) throws Exception {
        Field session = LoginController.class.getDeclaredField("session");
        session.setAccessible(true);
        login.onCommand((Registry) session.get(login), event);
    }

    @Test
    public void verifiedAccountWithStoredLoginGoesOn() throws Exception {
        RecordCache.saveLoginInfo("4085550123", "pin", "x");
        Parent parent = new Parent();
        report(new LoginController(parent), 4);
        assertEquals(new Integer(0), parent.results.lastElement());
    }

    @Test
    public void verifiedAccountWithoutLoginShowsLoginFormWithLockedPhone() throws Exception {
        AppInfo.primaryValue = "4085550123";
        Parent parent = new Parent();
        LoginController login = new LoginController(parent);
        report(login, 4);
        MenuScreen form = (MenuScreen) top();
        assertEquals(0, form.pendingAction);
        assertEquals("4085550123", form.getEntryName(0));
        assertFalse(form.createMenu(0).isEditable());
        assertTrue(parent.results.isEmpty());

        form.createMenu(1).setText("");
        login.handleResult(form, 4);
        assertTrue(form.currentMenu.enabled);  // "Please enter first name"
        login.handleResult(form, 7);
        assertEquals(new Integer(-7), parent.results.lastElement());
    }

    @Test
    public void loginSuccessMarksSessionAndTellsMainMenu() throws Exception {
        Parent parent = new Parent();
        report(new LoginController(parent), 0);
        assertTrue(AppController.navigating);
        assertEquals(new Integer(0), parent.results.lastElement());
    }

    // --- new version (UpgradeScreen) ---

    private static UpgradeScreen startupReply(Parent parent, String version, int force) {
        UpgradeScreen upgrade = new UpgradeScreen(parent);
        AlertMessage.secondaryLabel = version;
        AlertMessage.primaryLabel = "http://example.invalid/routemate.jad";
        AlertMessage.statusCode = force;
        upgrade.onCommand(upgrade.commands, 3);
        return upgrade;
    }

    @Test
    public void forcedUpgradeOffersNoRemindLater() {
        Parent parent = new Parent();
        UpgradeScreen upgrade = startupReply(parent, "6.0", 1);
        upgrade.handleCommand(3);
        assertEquals("201", rowIds((MenuScreen) top()));  // (201 opens the URL and ends the program)
        assertTrue(parent.results.isEmpty());
    }

    @Test
    public void sameOrOlderVersionGoesStraightToMainMenu() {
        Parent parent = new Parent();
        startupReply(parent, "1.0.0", 0).handleCommand(3);
        startupReply(parent, "0.9.99", 0).handleCommand(3);
        assertEquals(2, parent.results.size());
        assertEquals(new Integer(100), parent.results.lastElement());
        assertEquals(0, ScreenStack.screenCount());
    }

    // --- support call (OptionsScreen) ---

    @Test
    public void supportInfoCallDialsAndBackCloses() {
        OptionsScreen options = new OptionsScreen(new Parent());
        options.pushScreen(0x0F);
        options.handleResult(top(), 0x22);
        Form call = (Form) ScreenStack.peekScreen();
        options.commandAction(RouteEntryScreen.callCommand, call);  // label BACK
        assertTrue(EmulatorFixture.requests.isEmpty());
        assertTrue(ScreenStack.peekScreen() instanceof GameCanvas);
        options.handleResult(top(), 0x22);
        options.commandAction(RouteEntryScreen.backCommand, ScreenStack.peekScreen());  // label CALL
        assertEquals("tel:5550100", EmulatorFixture.requests.firstElement());
        assertTrue(EmulatorFixture.destroyed);
    }

    // --- rating (RatingForm) ---

    @Test
    public void ratingKeysSetStarsAndOfferSubmitOnce() {
        RatingForm form = new RatingForm();
        form.keyPressed('0');
        assertEquals(0, form.rating);
        assertEquals("", rowIds(form));
        form.keyPressed('4');
        assertEquals(40, form.rating);
        form.keyPressed('2');
        assertEquals(20, form.rating);
        assertEquals("1227", rowIds(form));
        form.keyPressed('6');
        assertEquals(20, form.rating);
    }
}
