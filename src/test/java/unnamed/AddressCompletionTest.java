package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The local completion and suggestions of the address entry (DataStore / AddressCompletion). */
public class AddressCompletionTest {

    private static Address place(String street, String label, String city, String state, String zip) {
        Address a = new Address();
        a.street = street;
        a.label = label;
        a.city = city;
        a.state = state;
        a.zip = zip;
        return a;
    }

    private static Vector saved() {
        Vector v = new Vector();
        v.addElement(place("123 Main St", "", "Springfield", "IL", "62701"));
        v.addElement(place("", "Mary Ave AT Oak St", "Sunnyvale", "CA", "94086"));
        return v;
    }

    @Test
    public void typedStreetLineCompletesWithTheSavedCityStateAndZip() {
        Vector parts = AddressCompletion.split(saved(), "123 ma");
        assertEquals("in St", parts.elementAt(0));
        assertEquals("Springfield", parts.elementAt(1));
        assertEquals("IL", parts.elementAt(2));
        assertEquals("62701", parts.elementAt(3));
        // nothing saved starts so, or the line is already whole: four empty parts
        Vector none = AddressCompletion.split(saved(), "9 Elm");
        assertEquals(4, none.size());
        assertEquals("", none.elementAt(0));
        assertEquals("", AddressCompletion.split(saved(), "123 Main St").elementAt(0));
    }

    @Test
    public void streetNameCompletesWithoutNumberAndOnEitherSideOfAnIntersection() {
        assertEquals("in St", AddressCompletion.completeStreet(saved(), "Ma"));
        assertEquals("y Ave", AddressCompletion.completeStreet(saved(), "mar"));
        assertEquals(" St", AddressCompletion.completeStreet(saved(), "Oak"));
        assertEquals("", AddressCompletion.completeStreet(saved(), "  "));
    }

    @Test
    public void intersectionFindsTheCityOfThePlaceOnBothStreets() {
        Vector parts = AddressCompletion.findPlace(saved(), "mary ave", "oak");
        assertEquals("Sunnyvale", parts.elementAt(0));
        assertEquals("CA", parts.elementAt(1));
        assertEquals("94086", parts.elementAt(2));
        assertEquals(0, AddressCompletion.findPlace(saved(), "mary ave", "elm").size());
    }

    @Test
    public void suggestionsForStatesCitiesAndAirports() {
        Vector states = AddressCompletion.startingWith(new String[] {"CA", "CO", "CT", "IL"}, "c");
        assertEquals(3, states.size());

        Vector cities = new Vector();
        cities.addElement(place("", "", "Springfield", "IL", ""));
        cities.addElement(place("", "", "Sunnyvale", "CA", ""));
        Vector hits = AddressCompletion.cities(cities, "sun");
        assertEquals(1, hits.size());
        assertEquals("Sunnyvale", ((Address) hits.elementAt(0)).city);

        Vector airports = new Vector();
        airports.addElement("SFO:San Francisco International");
        airports.addElement("SJC:San Jose International");
        airports.addElement("OAK:Oakland International");
        assertEquals("SJC:San Jose International", AddressCompletion.airports(airports, "sj", 10).elementAt(0));
        assertEquals(2, AddressCompletion.airports(airports, "san", 10).size());
        assertEquals(1, AddressCompletion.airports(airports, "", 1).size());
    }

    @Test
    public void geocodeMatchesWithoutStreetsAreCitiesToPickFrom() {
        Vector found = new Vector();
        found.addElement(place("", "", "Springfield", "IL", ""));
        found.addElement(place("", "", "Springfield", "MO", ""));
        assertTrue(AddressCompletion.citiesOnly(found));
        found.addElement(place("123 Main St", "", "Springfield", "IL", ""));
        assertFalse(AddressCompletion.citiesOnly(found));
    }
}
