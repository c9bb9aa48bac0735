package unnamed;

import java.util.Vector;

/**
 * The address-entry controller of RouteEntryScreen: local completion of streets, cities and
 * states from what the phone already holds, city and airport suggestions, and the server
 * look-ups (DeviceCommand) of an address, a city, an airport or the current position.
 *
 * Its results go to the owner as commands (BaseScreen.onCommand): 10 several matches
 * (resultsKey, multipleCitiesKey), 11 one match (addressKey), 6 a message (messageKey),
 * -6 progress (pushCount); for a position: 110 the address there, 111 none found,
 * 112 no answer (addressKey keeps the bare position).
 */
public final class DataStore extends ResponseHandler {

    /** How many airports the server is asked for. */
    public static int MAX_RESULTS = 10;

    private static final int LOOKUP = 0;
    private static final int POSITION = 1;

    // the tables read from the record stores, kept until refresh() or flush()
    private static Vector cities;
    private static Vector airports;
    private static Vector places;

    /** The request that carries the look-ups; its names are the server's notices. */
    public DeviceCommand response;
    /** The progress of the request under way, for the owner's dialog (command -6). */
    public int pushCount;
    private int pending = LOOKUP;

    public DataStore(BaseScreen owner) {
        super(owner);
    }

    // ******* server look-ups ********************************************************************

    private DeviceCommand request() {
        if (response == null) {
            response = new DeviceCommand(this, AppInfo.getInstance());
        }
        return response;
    }

    /** Geocodes the city (and state) under addressKey. */
    public final void geocode() {
        pending = LOOKUP;
        request().sendEntity((Address) lookup(RouteEntryScreen.addressKey));
    }

    /**
     * Geocodes the street address or intersection under addressKey.
     * @param autoSelect the city was picked from a list: the server should not ask again
     */
    public final void setFlag(boolean autoSelect) {
        pending = LOOKUP;
        request().sendEntityFlag((Address) lookup(RouteEntryScreen.addressKey), autoSelect);
    }

    /** Looks up the airports whose code or name is the text under cityKey. */
    public final void fetch() {
        pending = LOOKUP;
        request().sendRange((String) lookup(RouteEntryScreen.cityKey), "airport", 0, MAX_RESULTS);
    }

    /** Looks up the one airport whose 3-letter code is under cityKey (a picked suggestion). */
    public final void search() {
        pending = LOOKUP;
        request().sendNames((String) lookup(RouteEntryScreen.cityKey), "airport");
    }

    /** Asks for the address at a position (degrees x 100000, as text). */
    public final void locate(String latitude, String longitude) {
        pending = POSITION;
        request().sendNames(latitude, longitude);
    }

    public final void onFailure(TxNode reply, int status) {
        DeviceCommand request = response;
        if (pending == POSITION) {
            if (status == 64 && request.reply != null) {
                put(RouteEntryScreen.addressKey, request.reply);
                notifyOwner(110);
            } else {
                notifyOwner(111);
            }
            return;
        }
        Vector found = null;
        if (status == 64 && request.reply != null) {
            found = new Vector();
            found.addElement(request.reply);
        } else if (status == 64) {
            found = request.entries3;
        }
        if (found == null || found.size() == 0) {
            String text = request.label;
            if (text == null || text.length() == 0) {
                text = "No matches found.";
            }
            put(RouteEntryScreen.messageKey, text);
            notifyOwner(6);
        } else if (found.size() == 1) {
            Address address = (Address) found.elementAt(0);
            put(RouteEntryScreen.addressKey, address);
            cacheCity(address);
            notifyOwner(11);
        } else {
            put(RouteEntryScreen.resultsKey, found);
            put(RouteEntryScreen.multipleCitiesKey, new Boolean(citiesOnly(found)));
            notifyOwner(10);
        }
    }

    public final long onRequestError(TxNode reply, int code) {
        if (pending == POSITION) {
            notifyOwner(112);
        } else {
            put(RouteEntryScreen.messageKey, errorMessage(code));
            notifyOwner(6);
        }
        return -1L;
    }

    public final void onProgress(int progress) {
        pushCount = progress;
        notifyOwner(-6);
    }

    private void notifyOwner(int code) {
        if (parent != null) {
            parent.onCommand(this, code);
        }
    }

    /** Keeps the city of a found place among the recent cities (the city suggestions). */
    private static void cacheCity(Address found) {
        if (found.city == null || found.city.length() == 0) {
            return;
        }
        Address city = new Address();
        city.kind = 5;
        city.city = found.city;
        city.name = found.city;
        city.state = found.state;
        city.latitude = found.latitude;
        city.longitude = found.longitude;
        city.id = cityId(city);
        RecordCache.addCityToCache(city);
    }

    private static String cityId(Address city) {
        return new StringBuffer().append(city.city.toUpperCase()).append(',').append(city.state.toUpperCase()).toString();
    }

    /** Cancels the look-ups under way and lets go of the tables read for completion. */
    public static void flush() {
        AbstractServerRequest.flushPool();
        refresh();
    }

    /** Lets go of the tables read for completion (they are read again when needed). */
    public static void refresh() {
        cities = null;
        airports = null;
        places = null;
    }

    /** Whether the matches of a look-up differ only in their city: no street was placed yet. */
    private static boolean citiesOnly(Vector found) {
        for (int i = 0; i < found.size(); i++) {
            String street = ((Address) found.elementAt(i)).street;
            if (street != null && street.length() > 0) {
                return false;
            }
        }
        return true;
    }

    // ******* suggestions (case is ignored) ******************************************************

    /** The n cities last used, the newest first. */
    public final Vector recent(int n) {
        Vector cache = RecordCache.getCityCache();
        Vector result = new Vector();
        for (int i = cache.size() - 1; i >= 0 && result.size() < n; i--) {
            result.addElement(cache.elementAt(i));
        }
        return result;
    }

    /** The cities near the last position (from the server's city list) whose name starts so. */
    public final Vector search(String query) {
        Vector list = cities;
        if (list == null) {
            list = RecordCache.loadCities();
            for (int i = 0; i < list.size(); i++) {
                Address city = (Address) list.elementAt(i);
                city.kind = 5;
                city.id = cityId(city);
            }
            cities = list;
        }
        String prefix = query.trim().toUpperCase();
        Vector result = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Address city = (Address) list.elementAt(i);
            if (city.city.toUpperCase().startsWith(prefix)) {
                result.addElement(city);
            }
        }
        return result;
    }

    /** At most n airports whose code or name starts with the query, as "CODE:name". */
    public final Vector search(String query, int n) {
        Vector lines = loadAirports();
        String prefix = query.trim().toUpperCase();
        Vector result = new Vector();
        for (int i = 0; i < lines.size() && result.size() < n; i++) {
            String line = ((String) lines.elementAt(i)).toUpperCase();
            if (line.startsWith(prefix) || line.indexOf(":" + prefix) == 3) {
                result.addElement(lines.elementAt(i));
            }
        }
        return result;
    }

    /**
     * Reads the airport list into memory ("CODE:name" lines). The server's airport list
     * (field 151) has one child per airport: msg0 the 3-letter code, msg1 the name.
     */
    public static Vector loadAirports() {
        Vector list = airports;
        if (list == null) {
            list = new Vector();
            TxNode node = RecordCache.getAirport();
            for (int i = 0; node != null && i < node.getChildCount(); i++) {
                TxNode airport = node.getChild(i);
                String name = airport.getMessageCount() > 1 ? airport.getMessage(1) : "";
                list.addElement(new StringBuffer().append(airport.getMessage(0)).append(':').append(name).toString());
            }
            airports = list;
        }
        return list;
    }

    /** The state codes that start with the text. */
    public static Vector filter(String query) {
        String[] codes = RouteEntryScreen.stateCodes;
        String prefix = query.trim().toUpperCase();
        Vector result = new Vector();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].startsWith(prefix)) {
                result.addElement(codes[i]);
            }
        }
        return result;
    }

    // ******* local completion from the favourites and recent places ****************************

    /** The addresses of the favourites and recent places. */
    private static Vector places() {
        Vector list = places;
        if (list == null) {
            list = RecordCache.loadSavedPlaces(true);
            Vector recents = RecordCache.loadSavedPlaces(false);
            for (int i = 0; i < recents.size(); i++) {
                list.addElement(recents.elementAt(i));
            }
            places = list;
        }
        return list;
    }

    /** The street line of a saved place: its street, else the line typed for it. */
    private static String streetOf(Address place) {
        if (place.street != null && place.street.length() > 0) {
            return place.street;
        }
        return place.label == null ? "" : place.label;
    }

    /** The rest of a text that starts with the typed part and is longer, or "". */
    private static String rest(String text, String typed) {
        if (text.length() > typed.length() && text.toUpperCase().startsWith(typed.toUpperCase())) {
            return text.substring(typed.length());
        }
        return "";
    }

    /** A street line without its house number. */
    private static String stripNumber(String line) {
        int space = line.indexOf(' ');
        if (space > 0 && Character.isDigit(line.charAt(0))) {
            return line.substring(space + 1).trim();
        }
        return line;
    }

    /**
     * Completes a typed street line ("123 Ma") from a saved place with that line.
     * @return [rest of the street, city, state, zip]; all "" when no place fits
     */
    public static Vector splitAddress(String typed) {
        Vector places = places();
        Vector parts = new Vector(4);
        for (int i = 0; typed.trim().length() > 0 && i < places.size(); i++) {
            Address place = (Address) places.elementAt(i);
            String tail = rest(streetOf(place), typed);
            if (tail.length() > 0) {
                parts.addElement(tail);
                parts.addElement(place.city);
                parts.addElement(place.state);
                parts.addElement(place.zip);
                return parts;
            }
        }
        for (int i = 0; i < 4; i++) {
            parts.addElement("");
        }
        return parts;
    }

    /**
     * Completes a typed street name (no house number) from the streets of the places, both
     * streets of an intersection ("A AT B") too.
     * @return the rest of the name, or ""
     */
    public final String completeAddress(String typed) {
        Vector places = places();
        if (typed.trim().length() == 0) {
            return "";
        }
        for (int i = 0; i < places.size(); i++) {
            String line = streetOf((Address) places.elementAt(i));
            int at = line.toUpperCase().indexOf(" AT ");
            String tail;
            if (at > 0) {
                tail = rest(line.substring(0, at).trim(), typed);
                if (tail.length() == 0) {
                    tail = rest(line.substring(at + 4).trim(), typed);
                }
            } else {
                tail = rest(stripNumber(line), typed);
            }
            if (tail.length() > 0) {
                return tail;
            }
        }
        return "";
    }

    /**
     * The city, state and zip of a place on the street (and on the other street of an
     * intersection, when one is given).
     * @return [city, state, zip], or an empty Vector
     */
    public static Vector findPlaces(String street, String otherStreet) {
        Vector places = places();
        Vector parts = new Vector(3);
        String first = street.trim().toUpperCase();
        String second = otherStreet == null ? "" : otherStreet.trim().toUpperCase();
        for (int i = 0; first.length() > 0 && i < places.size(); i++) {
            Address place = (Address) places.elementAt(i);
            String line = streetOf(place).toUpperCase();
            if (line.indexOf(first) >= 0 && (second.length() == 0 || line.indexOf(second) >= 0)) {
                parts.addElement(place.city);
                parts.addElement(place.state);
                parts.addElement(place.zip);
                return parts;
            }
        }
        return parts;
    }
}
