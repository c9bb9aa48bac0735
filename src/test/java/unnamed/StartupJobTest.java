package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The startup sequence, run by the AMS's call of TeleNavMidlet.startApp on the headless emulator: the
 * splash, the stored server address taken into use, then the account check, which with no server listening
 * ends in the client's own failure message on the Login screen.
 */
public class StartupJobTest {

    @Test
    public void splashThenAccountCheckFailsWithoutServer() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close(); // nothing listens there now
        EmulatorFixture.midlet();
        RecordCache.saveServerAddress("localhost:" + port + ":" + port + ":" + port);

        EmulatorFixture.started();

        String splash = EmulatorFixture.waitForText("[image", 2000);
        assertEquals("[image 240x120]\n", splash);
        assertEquals("localhost", ConnectionManager.serverHost);
        assertEquals(port, ConnectionManager.tcpPort);

        String shown = EmulatorFixture.waitForText("Can't connect to Server [", 15000);
        assertTrue(shown, shown.startsWith("Please press RETRY to get PTN information.\n"));
        assertTrue(shown, shown.indexOf("\nLogin\n") > 0);
        assertTrue(shown, shown.endsWith("]. Please try again later.\n"));
    }
}
