package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Edit Route › Drive From › Address (jobs 13 and 6, protocol 4.2): the server's geocoding reply to 13
 * becomes the trip's origin, shown on the Directions screen. No server runs: the reply is handed to the
 * entry's own request.
 */
public class AddressLookupJobTest {

    @Test
    public void geocodingReplyBecomesTheOriginShownOnTheDirections() throws Exception {
        EmulatorFixture.freshPhone();
        RouteEntryScreen trip = new RouteEntryScreen(null, 0); // Drive To, its Directions screen shown
        Address destination = new Address();
        destination.street = "9 Oak Ave";
        destination.city = "Cupertino";
        destination.state = "CA";
        trip.dataStore.put(RouteEntryScreen.destinationKey, destination);
        trip.pushScreen(Integer.MIN_VALUE);
        ScreenStack.markTop(trip);
        RouteEntryScreen entry = new RouteEntryScreen(trip, 1); // Edit Route > Drive From, as handleCommand(212)
        entry.dataStore.put(RouteEntryScreen.destinationKey, destination);
        entry.pushScreen(9); // Address > Type It: the "Address" form
        DataStore store = entry.dataStore;
        // what Done on the form sets before it sends 13 (submitAddress, DataStore.setFlag/request)
        Address typed = new Address();
        typed.label = "1 Main";
        typed.city = "Sunnyvale";
        typed.state = "CA";
        store.put(RouteEntryScreen.addressKey, typed);
        store.response = new DeviceCommand(store, AppInfo.getInstance());
        TxNode sent = new TxNode();
        TxNode command = new TxNode();
        command.addValue(13);
        sent.addChild(command);

        Address found = new Address(); // the server's candidate: a geocoded Stop
        found.street = "1 Main St";
        found.city = "Sunnyvale";
        found.state = "CA";
        found.zip = "94086";
        found.latitude = 3737000;
        found.longitude = -12203000;
        found.resolved = true;
        TxNode status = new TxNode();
        status.addValue(0);
        status.addValue(13);
        status.addValue(64);
        status.addChild(found.a());
        TxNode reply = new TxNode();
        reply.addChild(status);
        store.response.processResponse(TxNode.parse(TxNode.serialize(reply), 0), sent, 0, true);

        Address origin = (Address) entry.dataStore.lookup(RouteEntryScreen.originKey);
        assertSame(store.lookup(RouteEntryScreen.addressKey), origin); // the server's Stop, as it came
        assertEquals(3737000, origin.latitude);
        assertEquals(-12203000, origin.longitude);
        assertTrue(origin.resolved);
        assertEquals(Integer.MIN_VALUE, EmulatorFixture.top().pendingAction); // Directions again
        assertEquals(2, ScreenStack.screenCount()); // the trip's old Directions gone, the form beneath
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.startsWith("Origin:\n1 Main St\n Sunnyvale, CA 94086\nDestination:\n9 Oak Ave\n"));
        assertEquals("Sunnyvale", ((Address) RecordCache.getCityCache().lastElement()).city); // a recent city now
    }

    @Test
    public void singleMatchWithANoticeIsShownForConfirmation() throws Exception {
        EmulatorFixture.freshPhone();
        RouteEntryScreen entry = new RouteEntryScreen(null, 0); // Drive To
        Address found = new Address();
        found.street = "1 Main St";
        found.city = "Sunnyvale";
        found.state = "CA";
        found.zip = "94086";
        entry.dataStore.put(RouteEntryScreen.addressKey, found);
        entry.pushScreen(20); // the "Address" confirmation the one-match-with-notice reply opens

        assertEquals(20, EmulatorFixture.top().pendingAction);
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.startsWith("1 Main St\nSunnyvale, CA 94086\nDrive To\nView Map\n"));
    }
}
