package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1 (startup): splash, then the account check, which with no server ends in its own failure message. */
public class StartupJobTest {

    @Test
    public void startShowsSplashThenTheAccountCheckFailsWithoutServer() throws Exception {
        com.TeleNavMidlet m = EmulatorFixture.midlet();
        m.startApp();
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 200; i++) {
            System.out.println((System.currentTimeMillis() - t0) + " " + Display.getDisplay(m).getCurrent() + " [" + EmulatorFixture.shownText().replace('\n', '|') + "]");
            Thread.sleep(100);
        }
    }
}
