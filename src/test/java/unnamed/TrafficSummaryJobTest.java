package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Jobs 19 and 20 from the traffic list: the server's traffic summary (200) of the route becomes the traffic
 * list (TrafficInfoForm) of the navigation screen, GO opens the selected segment's incidents, AVOID's
 * "How to reroute?" takes the select key; a route with no traffic gets the client's own message.
 * No server runs here: the reply is handed to the navigator's own request.
 */
public class TrafficSummaryJobTest {

    static TxNode node(long[] values, String[] texts) {
        TxNode n = new TxNode();
        for (int i = 0; i < values.length; i++)
            n.addValue(values[i]);
        for (int i = 0; texts != null && i < texts.length; i++)
            n.addMessage(texts[i]);
        return n;
    }

    /** Where the navigation was started (its result screen). */
    static final class Entry extends BaseScreen {
        int result;
        Entry() { super(null); }
        public Displayable createScreen(int id) {
            return AppInfo.createMessageScreen(1, "Drive To", "Address", 4, 2, this, null);
        }
        public void handleResult(GameCanvas screen, int code) { result = code; }
    }

    /** A navigation screen whose navigator has sent 200 and gets the given reply to it. */
    static NavigationScreen summary(TxNode status) throws Exception {
        EmulatorFixture.freshPhone();
        Entry entry = new Entry();
        entry.pushScreen(1);
        NavigationScreen guidance = new NavigationScreen(entry);
        TrafficTask request = new TrafficTask(guidance.navigationController, AppInfo.getInstance());
        Field task = RouteNavigator.class.getDeclaredField("trafficTask");
        task.setAccessible(true);
        task.set(guidance.navigationController, request);
        guidance.navigationController.listening = false; // as openTrafficSummary leaves it while the list is asked for
        TxNode reply = new TxNode();
        reply.addChild(status);
        TxNode sent = new TxNode();
        sent.addChild(node(new long[] { 200 }, null));
        request.processResponse(TxNode.parse(TxNode.serialize(reply), 0), sent, 0, true);
        return guidance;
    }

    @Test
    public void summaryListsTheSegmentsAndGoShowsTheIncidents() throws Exception {
        TxNode list = node(new long[] { 0, 1, 0 }, null); // as the stand-in answers: a segment a maneuver
        long now = System.currentTimeMillis();
        list.addChild(node(new long[] { 55, 0, 0, 0, 60, 12, 152, 0, now, now, 50, 50, 100, 0 }, new String[] { "Lark Ave" }));
        TxNode harbor = node(new long[] { 55, 1, 152, 60, 60, 90, 300, 0, now, now, 10, 13, 100, 0 }, new String[] { "Harbor St" });
        harbor.addChild(node(new long[] { 54, 2, 2, 1, 2, 3777600, -12242100, 5, 2 },
                new String[] { "Road works on Harbor St, one lane closed", "Harbor St", "" }));
        list.addChild(harbor);
        TxNode status = node(new long[] { 0, 200, 64 }, null);
        status.addChild(list);
        NavigationScreen guidance = summary(status);

        GameCanvas form = EmulatorFixture.top();
        assertTrue(form instanceof TrafficInfoForm);
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf("Delay: 1m") >= 0 && shown.indexOf(" Lark Ave\n") > 0 && shown.indexOf(" Harbor St\n") > 0);

        form.keyPressed(Config.settings.selectKey); // closes the TALK tip
        EmulatorFixture.press(form, javax.microedition.lcdui.Canvas.DOWN);
        EmulatorFixture.choose(form, 4); // GO on Harbor St
        GameCanvas incident = EmulatorFixture.top();
        assertTrue(incident instanceof IncidentScreen);
        EmulatorFixture.choose(incident, 36); // CLOSE (F1) closes the Avoid tip
        assertTrue(incident.currentMenu == null);
        shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf("Harbor St - ") >= 0 && shown.indexOf("Near Harbor St") > 0);
        EmulatorFixture.choose(EmulatorFixture.top(), 2); // BACK

        // AVOID: the panel opened over the list takes the select key (its row), not GO under it
        EmulatorFixture.choose(form, 41);
        shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf("How to reroute?") >= 0);
        form.listener = new Entry();
        form.keyPressed(Config.settings.selectKey); // its first row: Harbor St lies ahead, so "Avoid Selected"
        assertEquals(121, ((Entry) form.listener).result);
        assertTrue(EmulatorFixture.top() == form);
        assertTrue(guidance.navigationController.lookup(RouteNavigator.trafficKey) != null);
    }

    @Test
    public void aRouteWithoutTrafficGetsTheMessage() throws Exception {
        TxNode status = node(new long[] { 0, 200, 65 }, null);
        status.addChild(node(new long[0], new String[] { "No traffic on the route." }));
        NavigationScreen guidance = summary(status);
        String shown = EmulatorFixture.waitForText("No Traffic Information Available.", 3000);
        assertTrue(shown, shown.indexOf("No Traffic Information Available.") >= 0);
        assertTrue(guidance.navigationController.listening); // no list comes: guidance follows the car again
    }
}
