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
     * reached by EXIT on the main menu: the main menu itself has no key handler, see notes/tests-jobs.md.)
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
}
