package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** How DataStore hands the server's answers to an address look-up to its screen. */
public class AddressLookupTest {

    /** The entry screen's commands need MicroEmulator's device, nothing more. */
    @BeforeClass
    public static void device() {
        if (DeviceFactory.getDevice() == null) {
            DeviceFactory.setDevice(new J2SEDevice());
        }
    }

    private static final class Owner extends BaseScreen {
        Vector codes = new Vector();

        Owner() {
            super(null);
        }

        public Displayable createScreen(int screenId) {
            return null;
        }

        public void onCommand(Registry source, int code) {
            codes.addElement(new Integer(code));
        }
    }

    private static Address city(String name, String state) {
        Address a = new Address();
        a.city = name;
        a.state = state;
        return a;
    }

    @Test
    public void severalCitiesGoToTheCityListAndOneMatchIsThePlace() {
        Owner owner = new Owner();
        DataStore store = new DataStore(owner);
        store.response = new DeviceCommand(store, null);
        Vector found = new Vector();
        found.addElement(city("Springfield", "IL"));
        found.addElement(city("Springfield", "MO"));
        store.response.entries3 = found;
        store.onFailure(null, 64);
        assertEquals(new Integer(10), owner.codes.lastElement());
        assertSame(found, store.lookup(RouteEntryScreen.resultsKey));
        assertEquals(Boolean.TRUE, store.lookup(RouteEntryScreen.multipleCitiesKey));

        Address airport = new Address();
        airport.street = "1 Airport Blvd";
        Vector one = new Vector();
        one.addElement(airport);
        store.response.entries3 = one;
        store.onFailure(null, 64);
        assertEquals(new Integer(11), owner.codes.lastElement());
        assertSame(airport, store.lookup(RouteEntryScreen.addressKey));
    }

    @Test
    public void noMatchOrNoServerShowsAMessage() {
        Owner owner = new Owner();
        DataStore store = new DataStore(owner);
        store.response = new DeviceCommand(store, null);
        store.response.label = "Address not found.";
        store.onFailure(null, 65);
        assertEquals(new Integer(6), owner.codes.lastElement());
        assertEquals("Address not found.", store.lookup(RouteEntryScreen.messageKey));

        store.onRequestError(null, 10);
        assertEquals(new Integer(6), owner.codes.lastElement());
        assertEquals(ResponseHandler.errorMessage(10), store.lookup(RouteEntryScreen.messageKey));
    }
}
