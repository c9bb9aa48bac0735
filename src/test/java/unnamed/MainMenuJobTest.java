package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs on the main menu: exit (5) and the hidden "delete all stored data" (50). */
public class MainMenuJobTest {

    /** With no server: EXIT on the Login screen, then YES on "Exit RouteMate now?"; the program ends itself. */
    public static final class Exit implements Callable {
        public Object call() throws Exception {
            EmulatorFixture.noServer();
            EmulatorFixture.startApp();
            EmulatorFixture.waitForText("Can't connect to Server [", 15000);
            EmulatorFixture.choose(EmulatorFixture.top(), 7);
            String asked = EmulatorFixture.shownText();
            EmulatorFixture.choose(EmulatorFixture.top(), 18);
            return new Object[] { asked, Boolean.valueOf(EmulatorFixture.destroyed),
                    Boolean.valueOf(EmulatorFixture.hasStore("timebase")) };
        }
    }

    @Test
    public void exitAsksThenEndsTheProgram() throws Exception {
        // shutdown stops the program's shared workers, so it runs on a phone of its own
        Object[] seen = (Object[]) EmulatorFixture.inFreshVm(Exit.class);
        assertTrue((String) seen[0], ((String) seen[0]).startsWith("Exit RouteMate now?\n"));
        assertEquals(Boolean.TRUE, seen[1]);
        assertEquals(Boolean.TRUE, seen[2]);
    }

    /**
     * '#', '*', '1', '3', then '3': every record store is deleted, "RMS deleted". (Typed on the exit question
     * reached by EXIT on the main menu: the main menu itself has no key handler.)
     */
    @Test
    public void hiddenSequenceThenThreeDeletesAllStoredData() throws Exception {
        EmulatorFixture.freshPhone();
        Class.forName("unnamed.ResponseHandler"); // opens the image store the job clears; loaded by every start
        RecordCache.saveServerAddress("localhost:1:2:3");
        RecordCache.saveLoginInfo("4085550123", "pin", "x");
        new MainMenuScreen(null).pushScreen(3);
        EmulatorFixture.choose(EmulatorFixture.top(), 7);
        GameCanvas exit = EmulatorFixture.top();
        String keys = "#*133";
        for (int i = 0; i < keys.length(); i++)
            exit.keyPressed(keys.charAt(i));

        assertTrue(EmulatorFixture.shownText().startsWith("RMS deleted\n"));
        assertFalse(EmulatorFixture.hasStore("serveraddress"));
        assertFalse(EmulatorFixture.hasStore("logininfo"));
    }

    /** The exit question of a logged-in phone's main menu, with '#', '*', '1', '3' and then digit typed on it. */
    private static String hidden(char digit) throws Exception {
        EmulatorFixture.freshPhone();
        RecordCache.saveServerAddress("localhost:1:2:3");
        RecordCache.saveLoginInfo("4085550123", "pin", "x");
        AppInfo.primaryValue = "4085550123"; // as the start reads it from the login info
        new MainMenuScreen(null).pushScreen(3);
        EmulatorFixture.choose(EmulatorFixture.top(), 7);
        GameCanvas exit = EmulatorFixture.top();
        String keys = "#*13" + digit;
        for (int i = 0; i < keys.length(); i++)
            exit.keyPressed(keys.charAt(i));
        return EmulatorFixture.shownText();
    }

    /** Jobs 49, 51, 53 and 54: log out, version and login, the record stores, the leftover message. */
    @Test
    public void hiddenScreensShowWhatTheyDo() throws Exception {
        assertTrue(hidden('2').startsWith("Log out\n"));
        assertFalse(EmulatorFixture.hasStore("logininfo"));
        String version = hidden('4');
        assertTrue(version, version.startsWith("4085550123\n5.2.08 TMobile_SE_Bella\n"));
        assertTrue(hidden('7').indexOf(",serveraddress\n") > 0);
        assertTrue(hidden('9').startsWith("PTN type in change error\n"));
    }

    /** Job 52: a GPS mode picked on "Change Gps Mode" is stored for the next start. */
    @Test
    public void gpsModeIsStoredForTheNextStart() throws Exception {
        assertTrue(hidden('5').indexOf("2 MVIEWER\n") > 0);
        MenuScreen modes = (MenuScreen) EmulatorFixture.top();
        EmulatorFixture.press(modes, javax.microedition.lcdui.Canvas.DOWN);
        EmulatorFixture.choose(modes, 4);
        assertTrue(EmulatorFixture.shownText().endsWith("Exit app after changing gps mode\n"));
        assertEquals(1, RecordCache.getGpsMode());
    }
}
