package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Job 20: the server's suggested detour (205 answered with its picture and the time it saves) is shown as
 * "Suggested Route"; ACCEPT has the navigator ask for the new route from where the car is (31).
 */
public class RerouteJobTest {

    @Test
    public void suggestedRouteIsShownAndAcceptAsksForTheNewRoute() throws Exception {
        EmulatorFixture.noServer();
        TrafficSummaryJobTest.Entry entry = new TrafficSummaryJobTest.Entry();
        entry.pushScreen(1);
        NavigationScreen guidance = new NavigationScreen(entry);
        RouteNavigator navigator = guidance.navigationController;
        GpsFacade.getInstance().setIndex(6); // the phone's GPS, as the program's start picks it (no track: no fix)
        AppController.navigationController = GpsFacade.getInstance();
        navigator.routeCalculator = new RouteCalculator(navigator, AppController.navigationController, TileManager.instance);
        navigator.routeCalculator.state.currentRoute = new RouteCursor(); // the car's place on the route
        RouteCalculatorTask request = new RouteCalculatorTask(navigator, AppInfo.getInstance(), PersistentCache.primaryCache);
        Field task = RouteNavigator.class.getDeclaredField("routeTask");
        task.setAccessible(true);
        task.set(navigator, request);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(176, 150, BufferedImage.TYPE_INT_RGB), "png", png);
        TxNode picture = TrafficSummaryJobTest.node(new long[] { 3778200, -12241800, 3777500, -12242400, 60 }, null);
        picture.binary = png.toByteArray();
        TxNode status = TrafficSummaryJobTest.node(new long[] { 0, 205, 64 }, null);
        status.addChild(picture);
        TxNode reply = new TxNode();
        reply.addChild(status);
        TxNode sent = new TxNode();
        sent.addChild(TrafficSummaryJobTest.node(new long[] { 205 }, null));
        request.processResponse(TxNode.parse(TxNode.serialize(reply), 0), sent, 0, true);

        GameCanvas suggested = EmulatorFixture.top();
        assertTrue(suggested instanceof RouteScreen2);
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf("1 min faster") >= 0 && shown.indexOf("[image 176x150]") > 0);

        EmulatorFixture.choose(suggested, 42); // ACCEPT
        Field state = RouteNavigator.class.getDeclaredField("nextState");
        state.setAccessible(true);
        assertEquals(31, state.getInt(navigator));
    }
}
