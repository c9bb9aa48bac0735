package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** A request handler reports to the screen that owns it through onCommand, with its text stored under a key. */
public class HandlerResultTest {

    static final class Screen extends BaseScreen {
        Registry source;
        int command = -99;

        Screen() {
            super(null);
        }

        public Displayable createScreen(int screenId) {
            return null;
        }

        public void onCommand(Registry uiNode, int page) {
            source = uiNode;
            command = page;
        }
    }

    @Test
    public void loginFailureReachesTheOwningScreen() {
        Screen screen = new Screen();
        NavigationHandler login = new NavigationHandler(screen);
        login.onRequestError(null, 10);
        assertSame(login, screen.source);
        assertEquals(1, screen.command);
        assertEquals(ResponseHandler.errorMessage(10), login.fetch(NavigationHandler.keyDestination));
    }
}
