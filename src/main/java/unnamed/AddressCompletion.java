package unnamed;

import java.util.Vector;

/**
 * The matching behind the address entry's local completion and suggestions (DataStore): the
 * saved places, cities and airports are handed in; nothing is read or sent here. Case is ignored.
 */
public final class AddressCompletion {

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
    public static Vector split(Vector places, String typed) {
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
    public static String completeStreet(Vector places, String typed) {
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
    public static Vector findPlace(Vector places, String street, String otherStreet) {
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

    /** The codes that start with the text. */
    public static Vector startingWith(String[] codes, String query) {
        String prefix = query.trim().toUpperCase();
        Vector result = new Vector();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].startsWith(prefix)) {
                result.addElement(codes[i]);
            }
        }
        return result;
    }

    /** The cities whose name starts with the text. */
    public static Vector cities(Vector cities, String query) {
        String prefix = query.trim().toUpperCase();
        Vector result = new Vector();
        for (int i = 0; i < cities.size(); i++) {
            Address city = (Address) cities.elementAt(i);
            if (city.city.toUpperCase().startsWith(prefix)) {
                result.addElement(city);
            }
        }
        return result;
    }

    /** At most n of the "CODE:name" lines whose code or name starts with the text. */
    public static Vector airports(Vector lines, String query, int n) {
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

    /** Whether the matches of a look-up differ only in their city: no street was placed yet. */
    public static boolean citiesOnly(Vector found) {
        for (int i = 0; i < found.size(); i++) {
            String street = ((Address) found.elementAt(i)).street;
            if (street != null && street.length() > 0) {
                return false;
            }
        }
        return true;
    }
}
