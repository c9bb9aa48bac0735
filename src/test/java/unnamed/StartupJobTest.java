package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import server.RouteMateServer;

/**
 * The startup sequence, run by the AMS's call of TeleNavMidlet.startApp on a freshly started headless phone:
 * the splash, the stored server address taken into use, then the account check, which with no server
 * listening ends in the client's own failure message on the Login screen.
 */
public class StartupJobTest {

    /** What the phone showed first, the stored and the used server address, and what it shows at the end. */
    public static final class Phone implements Callable {
        public Object call() throws Exception {
            String stored = EmulatorFixture.noServer();
            EmulatorFixture.startApp();
            String splash = EmulatorFixture.waitForText("[image", 10000);
            String used = ConnectionManager.serverHost + ":" + ConnectionManager.tcpPort + ":"
                    + ConnectionManager.secondaryPort + ":" + ConnectionManager.udpPort;
            return new String[] { splash, stored, used, EmulatorFixture.waitForText("Can't connect to Server [", 15000) };
        }
    }

    @Test
    public void splashThenAccountCheckFailsWithoutServer() throws Exception {
        String[] seen = (String[]) EmulatorFixture.inFreshVm(Phone.class);

        assertEquals("[image 240x120]\n", seen[0]);
        assertEquals(seen[1], seen[2]);
        String shown = seen[3];
        assertTrue(shown, shown.startsWith("Please press RETRY to get PTN information.\n"));
        assertTrue(shown, shown.indexOf("\nLogin\n") > 0);
        assertTrue(shown, shown.endsWith("]. Please try again later.\n"));
    }

    /** A start with a stored login whose account check is answered while the Login screen is held: what the display shows meanwhile, then. */
    public static final class StoredLogin implements Callable {
        public Object call() throws Exception {
            final RouteMateServer server = ServerAccountJobTest.serve("stubs/server/test-area.txt");
            final boolean[] hold = { true, false };
            Thread answers = new Thread() { // holds the stand-in's answers until the Login screen is held
                public void run() {
                    synchronized (server) {
                        hold[1] = true;
                        while (hold[0])
                            FixedMath.sleepQuietly(10);
                    }
                }
            };
            try {
                RecordCache.saveLoginInfo(ServerAccountJobTest.KNOWN_PHONE, "4821", "user" + ServerAccountJobTest.KNOWN_PHONE);
                answers.start();
                while (!hold[1])
                    Thread.sleep(10);
                EmulatorFixture.startApp();
                EmulatorFixture.waitForText("Please press RETRY", 15000);
                GameCanvas login = EmulatorFixture.top();
                boolean loginMeanwhile;
                synchronized (login) { // held: the Login screen's "Verifying Account" box cannot put its soft keys back
                    hold[0] = false;
                    Thread.sleep(3000);
                    loginMeanwhile = ScreenStack.getDisplay().getCurrent() == login;
                }
                return new Object[] { Boolean.valueOf(loginMeanwhile), EmulatorFixture.waitForText("Warning", 15000) };
            } finally {
                hold[0] = false;
                AppController.navigationController.moveDown();
                server.close();
            }
        }
    }

    /**
     * Job 3 after a start with a stored login: the disclaimer is put on the display only once "Verifying Account" is
     * closed. Left to the Login screen's pause while MicroEmulator was already showing the disclaimer, it now and then
     * put the Login screen's soft keys over its EXIT/GO: only EXIT read, and F2 did nothing.
     */
    @Test
    public void disclaimerIsShownOnlyOnceVerifyingAccountIsClosed() throws Exception {
        Object[] seen = (Object[]) EmulatorFixture.inFreshVm(StoredLogin.class);
        assertEquals(Boolean.TRUE, seen[0]);
        assertTrue((String) seen[1], ((String) seen[1]).startsWith("Do not maneuver this application while driving."));
    }
}
