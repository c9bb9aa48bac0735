package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import server.RouteMateServer;
import server.TestArea;

/**
 * The account jobs run against the server stand-in on this machine's loopback, the phone pointed at it by its
 * stored server address: sign-up from the start (jobs 1-3), the upgrade offer (4), and in Tools & Extras the
 * voice purchase check (41), the PIN (45), feedback (46) and the referral code (47).
 */
public class ServerAccountJobTest {
    /** A user of the test-area data, known to the server before it starts. */
    static final String KNOWN_PHONE = "4155550123";

    /** Starts the stand-in with a data file and stores its address on a fresh phone. */
    static RouteMateServer serve(String dataFile) throws Exception {
        RouteMateServer started = new RouteMateServer(new TestArea(dataFile));
        int port = started.listen("localhost:0:0:0");
        new Thread(started).start();
        EmulatorFixture.freshPhone();
        RecordCache.saveServerAddress("localhost:" + port + ":" + port + ":" + port);
        AppInfo.openConnection(RecordCache.getServerAddress());
        return started;
    }

    /** From the start: no number from the network, the login form, a short number refused, then sign-up. */
    public static final class SignUp implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = serve("stubs/server/test-area.txt");
            try {
                EmulatorFixture.startApp();
                MenuScreen form;
                String login = EmulatorFixture.waitForText("Phone#:", 15000);
                form = (MenuScreen) EmulatorFixture.top();
                String typed = form.getEntryName(0);
                form.createMenu(0).setText("415555019");
                form.createMenu(1).setText("Ann");
                form.createMenu(2).setText("Lee");
                EmulatorFixture.choose(form, 4);
                String refused = EmulatorFixture.shownText();
                form.createMenu(0).setText("4155550199");
                EmulatorFixture.choose(form, 4);
                String disclaimer = EmulatorFixture.waitForText("Warning", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 4);
                String menu = EmulatorFixture.waitForText("Tools & Extras", 15000);
                return new Object[] { login, typed, refused, disclaimer, menu,
                        RecordCache.loadLoginInfo().elementAt(0), RecordCache.getPrefStrings(0)[0] };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void newUserSignsUpAndReachesTheMainMenu() throws Exception {
        Object[] seen = (Object[]) EmulatorFixture.inFreshVm(SignUp.class);
        assertTrue((String) seen[0], ((String) seen[0]).indexOf("Login") > 0);
        assertEquals("", seen[1]); // the network gave no number: the user types it
        assertTrue((String) seen[2], ((String) seen[2]).endsWith("Please type in 10-digit phone number.\n"));
        assertTrue((String) seen[3], ((String) seen[3]).startsWith("Do not maneuver this application while driving."));
        assertTrue((String) seen[4], ((String) seen[4]).indexOf("Drive To\n") > 0);
        assertEquals("4155550199", seen[5]);
        assertEquals("Fastest", seen[6]);
    }

    /** A signed-up user starts twice while the data's release is newer than the JAD's 1.0.0. */
    public static final class Upgrade implements Callable {
        public Object call() throws Exception {
            File data = File.createTempFile("test-area", ".txt");
            String text = new String(Files.readAllBytes(new File("stubs/server/test-area.txt").toPath()), "UTF-8");
            FileOutputStream out = new FileOutputStream(data);
            out.write(text.replaceFirst("release\\|1\\.0\\.0\\|", "release|1.1.0|").getBytes("UTF-8"));
            out.close();
            RouteMateServer server = serve(data.getPath());
            try {
                RecordCache.saveLoginInfo(KNOWN_PHONE, "4821", "user" + KNOWN_PHONE);
                EmulatorFixture.startApp(); // the start-up reply brings the release, read at the next start
                EmulatorFixture.waitForText("Warning", 20000);
                EmulatorFixture.restart();
                EmulatorFixture.startApp();
                Thread.sleep(3000);
                EmulatorFixture.waitForText("Warning", 20000);
                EmulatorFixture.choose(EmulatorFixture.top(), 4);
                String offer = EmulatorFixture.waitForText("Upgrade now?", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 202);
                String menu = EmulatorFixture.waitForText("Tools & Extras", 15000);
                return new String[] { offer, menu, RecordCache.getUpgradeVersion() };
            } finally {
                server.close();
                data.delete();
            }
        }
    }

    @Test
    public void newerReleaseOffersUpgradeAndRemindLaterGoesOn() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(Upgrade.class);
        assertTrue(seen[0], seen[0].indexOf("Upgrade Now\nRemind Me Later\n") >= 0);
        assertTrue(seen[1], seen[1].indexOf("Drive To\n") > 0);
        assertEquals("1.1.0", seen[2]);
    }

    private static final class MainMenu extends BaseScreen {
        MainMenu() { super(null); }
        public Displayable createScreen(int id) { return null; }
    }

    /** A user the server knows, signed in through the Login form, which brought the config. */
    static RouteMateServer signedIn() throws Exception {
        RouteMateServer server = serve("stubs/server/test-area.txt");
        new LoginController(new MainMenu()).start();
        EmulatorFixture.waitForText("Phone#:", 15000);
        MenuScreen form = (MenuScreen) EmulatorFixture.top();
        form.createMenu(0).setText(KNOWN_PHONE);
        form.createMenu(1).setText("Dana");
        form.createMenu(2).setText("Tester");
        EmulatorFixture.choose(form, 4);
        long end = System.currentTimeMillis() + 15000;
        while (RecordCache.loadLoginInfo() == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return server;
    }

    /** Tools & Extras of that user. */
    private static RouteMateServer toolsAndExtras() throws Exception {
        RouteMateServer server = signedIn();
        new OptionsScreen(new MainMenu()).goBack2();
        return server;
    }

    /** Job 45: About, "Your PIN Number": the server's PIN for the user. */
    public static final class Pin implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = toolsAndExtras();
            try {
                EmulatorFixture.choose(EmulatorFixture.top(), 0x66);
                EmulatorFixture.choose(EmulatorFixture.top(), 102);
                EmulatorFixture.waitForText("PIN Number:", 15000);
                return ((MenuScreen) EmulatorFixture.top()).getEntryName(0);
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void pinComesFromTheServersStore() throws Exception {
        String shown = (String) EmulatorFixture.inFreshVm(Pin.class);
        assertEquals("4821", shown);
    }

    /** Job 41: Preferences, the voice row, YES to the purchase check; a voice not bought is refused, a bought one taken. */
    public static final class Voice implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = toolsAndExtras();
            try {
                server.setVoiceBought(2, true); // this test's own purchase of Cable Car Tone
                EmulatorFixture.choose(EmulatorFixture.top(), 0x65);
                EmulatorFixture.choose(EmulatorFixture.top(), 110);
                String voices = EmulatorFixture.waitForText("Harbor Tone", 15000);
                EmulatorFixture.press(EmulatorFixture.top(), Canvas.DOWN);
                EmulatorFixture.press(EmulatorFixture.top(), Canvas.FIRE);
                String refused = EmulatorFixture.shownText();
                EmulatorFixture.choose(EmulatorFixture.top(), 0x66);
                return new String[] { voices, refused, EmulatorFixture.shownText() };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void voiceNotBoughtIsRefusedAfterThePurchaseCheck() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(Voice.class);
        assertTrue(seen[0], seen[0].indexOf("Standard\n") >= 0);
        assertTrue(seen[1], seen[1].endsWith("You must first purchase this voice at routeco.example\n"));
        assertTrue(seen[2], seen[2].indexOf("Voice:\nCable Car Tone\n") >= 0); // bought: taken into Preferences
    }

    /** Jobs 46 and 47: About, Give Feedback, Submit; then Referral Code with 10 digits, Done. */
    public static final class FeedbackAndReferral implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = toolsAndExtras();
            try {
                EmulatorFixture.choose(EmulatorFixture.top(), 0x66);
                EmulatorFixture.choose(EmulatorFixture.top(), 103);
                EmulatorFixture.choose(EmulatorFixture.top(), 4);
                String feedback = EmulatorFixture.waitForText("Submitted successfully.", 15000);
                EmulatorFixture.choose(EmulatorFixture.top(), 104);
                MenuScreen referral = (MenuScreen) EmulatorFixture.top();
                referral.createMenu(0).setText("4085550111");
                EmulatorFixture.choose(referral, 4);
                String code = EmulatorFixture.waitForText("Submitted successfully.", 15000);
                return new Object[] { feedback, code, Boolean.valueOf(RecordCache.hasReferralCode()) };
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void feedbackAndReferralCodeAreSubmitted() throws Exception {
        Object[] seen = (Object[]) EmulatorFixture.inFreshVm(FeedbackAndReferral.class);
        assertTrue((String) seen[0], ((String) seen[0]).endsWith("Submitted successfully.\n"));
        assertTrue((String) seen[1], ((String) seen[1]).endsWith("Submitted successfully.\n"));
        assertEquals(Boolean.TRUE, seen[2]);
    }

    /** Picks the command while the request it sends is held where it is handed to the connection, so that the answer comes first. */
    private static String answeredFirst(final GameCanvas screen, final int command, String answer) throws Exception {
        Thread user = new Thread() {
            public void run() {
                try {
                    EmulatorFixture.choose(screen, command);
                } catch (Exception e) {
                }
            }
        };
        synchronized (ConnectionManager.bridge.wakeLock) { // the request goes out, the picking waits here
            user.start();
            EmulatorFixture.waitForText(answer, 15000);
        }
        user.join();
        return EmulatorFixture.shownText();
    }

    /** Jobs 47 and 46 whose answers come before "Submitting" is up: a code the server refuses, feedback with no server. */
    public static final class AnsweredFirst implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = toolsAndExtras();
            try {
                EmulatorFixture.choose(EmulatorFixture.top(), 0x66);
                EmulatorFixture.choose(EmulatorFixture.top(), 104);
                MenuScreen referral = (MenuScreen) EmulatorFixture.top();
                referral.createMenu(0).setText(KNOWN_PHONE);
                String refused = answeredFirst(referral, 4, "Your own number can't be your referral code.");
                EmulatorFixture.choose(referral, 2);
                server.close();
                EmulatorFixture.choose(EmulatorFixture.top(), 103);
                String failed = answeredFirst(EmulatorFixture.top(), 4, "Can't connect to Server [");
                return new String[] { refused, failed };
            } finally {
                server.close();
            }
        }
    }

    /**
     * Jobs 46 and 47: "Submitting" is up before the request goes out, so an answer that comes at once closes it
     * and stays. Shown after the send, the box closed the answer's message and then stayed up until CANCEL.
     */
    @Test
    public void submissionsAnsweredAtOnceEndInTheirMessage() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(AnsweredFirst.class);
        assertTrue(seen[0], seen[0].endsWith("Your own number can't be your referral code.\n"));
        assertTrue(seen[1], seen[1].indexOf("\nFeedback\nCan't connect to Server [") > 0);
        assertTrue(seen[1], seen[1].endsWith("]. Please try again later.\n"));
    }

    /** Job 45 with About held when the PIN comes: whether the display still shows About meanwhile, then what it shows. */
    public static final class PinOverAbout implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = toolsAndExtras();
            try {
                EmulatorFixture.choose(EmulatorFixture.top(), 0x66);
                GameCanvas about = EmulatorFixture.top();
                boolean aboutMeanwhile;
                synchronized (about) { // held: About's "Getting PIN" box cannot put its soft keys back
                    EmulatorFixture.choose(about, 102);
                    Thread.sleep(3000);
                    aboutMeanwhile = ScreenStack.getDisplay().getCurrent() == about;
                }
                EmulatorFixture.waitForText("PIN Number:", 15000);
                return new Object[] { Boolean.valueOf(aboutMeanwhile), ((MenuScreen) EmulatorFixture.top()).getEntryName(0) };
            } finally {
                server.close();
            }
        }
    }

    /**
     * Job 45: the PIN screen is put on the display only once "Getting PIN" is closed. Left to About's pause while
     * MicroEmulator was already showing the PIN screen, it now and then put About's BACK/GO over the PIN screen's
     * BACK, and neither soft key did anything.
     */
    @Test
    public void pinScreenIsShownOnlyOnceGettingPinIsClosed() throws Exception {
        Object[] seen = (Object[]) EmulatorFixture.inFreshVm(PinOverAbout.class);
        assertEquals(Boolean.TRUE, seen[0]);
        assertEquals("4821", seen[1]);
    }
}
