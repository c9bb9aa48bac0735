package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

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
}
