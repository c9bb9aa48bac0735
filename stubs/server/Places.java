/*
 * Stand-in for the RouteMate server: the place look-ups, computed from the test-area data.
 *   13  a street address (label "123 Lark Ave", city + state or ZIP) -> the point on that street at that
 *       house number, interpolated along its geometry; an intersection (label "Lark Ave AT Pine St") -> where
 *       the two streets' geometries cross; a city (kind 5, city + state) -> the data's cities.
 *       msgs ["1"] means the city was picked from a list: no list of cities is answered again.
 *   15  [text, "airport", from, count] -> the airports whose code or name matches.
 *   123 [code, "airport"] -> the one airport of that code; [lat, lon] (DM5) -> the nearest address there.
 * Replies as DeviceCommand and DataStore read them: [0, cmd, 64] with the found stops (unnamed.Address
 * nodes) as children and an optional notice as msg0 (13), or [0, cmd, 65] with the message to show.
 * Several candidates in different cities, none with a street, are the client's "Cities" list (the
 * street was not found in the typed city but in these); when only one other city has it, the street there.
 */
package server;

import java.util.Vector;

import unnamed.Address;
import unnamed.TxNode;

final class Places {
    // the nearest address is answered only this close to a street (DM5, about 500 m)
    private static final double NEAREST_STREET = 500;

    private final RouteMateServer server;

    Places(RouteMateServer server) {
        this.server = server;
    }

    // answers request id into root; false when this part of the server does not take it
    boolean answer(TxNode root, int id, TxNode cmd, String phone) {
        switch (id) {
            case 13:
                lookUp(root, cmd);
                return true;
            case 15:
                airports(root, RouteMateServer.message(cmd, 0), RouteMateServer.message(cmd, 3));
                return true;
            case 123:
                if ("airport".equals(RouteMateServer.message(cmd, 1))) {
                    airport(root, RouteMateServer.message(cmd, 0));
                } else {
                    nearestAddress(root, RouteMateServer.message(cmd, 0), RouteMateServer.message(cmd, 1));
                }
                return true;
            case 31:
            case 32:
            case 33:
            case 34:
                // the route itself is not answered here; the log shows where it was asked to go
                logRoute(id, cmd);
                return false;
            default:
                return false;
        }
    }

    private static void logRoute(int id, TxNode cmd) {
        if (cmd.getChildCount() > 0 && cmd.getChild(0).getValueCount() > 3) {
            Address stop = Address.a(cmd.getChild(0));
            System.out.println("route request " + id + " to " + stop.street + ", " + stop.city + ", " + stop.state
                    + " " + stop.zip + " (" + stop.latitude + " " + stop.longitude + ")");
        }
    }

    // ******* 13: address, intersection, city ****************************************************

    private void lookUp(TxNode root, TxNode cmd) {
        Address asked = cmd.getChildCount() > 0 ? Address.a(cmd.getChild(0)) : new Address();
        boolean picked = "1".equals(RouteMateServer.message(cmd, 0));
        if (asked.kind == 5) {
            cities(root, asked);
            return;
        }
        String label = asked.label.trim();
        if (label.length() == 0) {
            label = asked.street.trim();
        }
        int at = label.toUpperCase().indexOf(" AT ");
        if (at > 0) {
            intersection(root, label.substring(0, at).trim(), label.substring(at + 4).trim(), asked, picked);
        } else {
            streetAddress(root, label, asked, picked);
        }
    }

    // 13 for a city: the data's cities of that state with that name, else those whose name starts so
    private void cities(TxNode root, Address asked) {
        Vector found = matchingCities(asked.city.trim(), asked.state.trim());
        if (found.size() == 0) {
            RouteMateServer.status(root, 13, RouteMateServer.ERROR).addMessage(
                    "No city \"" + asked.city.trim() + "\" found in " + asked.state.trim().toUpperCase() + ".");
            return;
        }
        TxNode entry = RouteMateServer.status(root, 13, RouteMateServer.OK);
        for (int i = 0; i < found.size(); i++) {
            entry.addChild(cityStop((String[]) found.elementAt(i)).a());
        }
    }

    private Vector matchingCities(String name, String state) {
        Vector exact = new Vector();
        Vector starting = new Vector();
        Vector cities = server.area.all("city");
        String wanted = normal(name);
        for (int i = 0; i < cities.size(); i++) {
            String[] city = (String[]) cities.elementAt(i);
            if (wanted.length() == 0 || !city[2].equalsIgnoreCase(state)) {
                continue;
            }
            if (normal(city[1]).equals(wanted)) {
                exact.addElement(city);
            } else if (normal(city[1]).startsWith(wanted)) {
                starting.addElement(city);
            }
        }
        return exact.size() > 0 ? exact : starting;
    }

    private static Address cityStop(String[] city) {
        Address stop = new Address();
        stop.kind = 5;
        stop.city = city[1];
        stop.state = city[2];
        stop.zip = city[3];
        stop.name = city[1];
        stop.latitude = Integer.parseInt(city[4]);
        stop.longitude = Integer.parseInt(city[5]);
        stop.resolved = true;
        stop.id = city[1].toUpperCase() + "," + city[2].toUpperCase();
        return stop;
    }

    // the streets of the data whose name is the typed one (suffixes like "Street" or "Ave." as "St", "Ave"),
    // or starts with it, within the asked city (name or its start) and state, or ZIP
    private Vector streets(String typed, Address asked, boolean anyCity) {
        String name = normal(typed);
        Vector exact = new Vector();
        Vector starting = new Vector();
        Vector streets = server.area.all("street");
        for (int i = 0; i < streets.size(); i++) {
            String[] street = (String[]) streets.elementAt(i);
            if (name.length() == 0 || !anyCity && !inPlace(street, asked)
                    || anyCity && !street[3].equalsIgnoreCase(asked.state.trim())) {
                continue;
            }
            if (normal(street[1]).equals(name)) {
                exact.addElement(street);
            } else if (normal(street[1]).startsWith(name + " ")) {
                starting.addElement(street);
            }
        }
        return exact.size() > 0 ? exact : starting;
    }

    private boolean inPlace(String[] street, Address asked) {
        if (asked.city.trim().length() == 0) {
            return asked.zip.trim().length() > 0 && street[4].equals(asked.zip.trim());
        }
        if (!street[3].equalsIgnoreCase(asked.state.trim())) {
            return false;
        }
        Vector cities = matchingCities(asked.city.trim(), asked.state.trim());
        for (int i = 0; i < cities.size(); i++) {
            if (((String[]) cities.elementAt(i))[1].equalsIgnoreCase(street[2])) {
                return true;
            }
        }
        return normal(street[2]).equals(normal(asked.city));
    }

    // the place typed: in the city/ZIP asked; if the street is not there, the other cities of the state
    // that have it, as the client's list of cities (unless the city was already picked from such a list)
    private Vector streetsOrCities(TxNode root, String typed, Address asked, boolean picked) {
        Vector found = streets(typed, asked, false);
        if (found.size() > 0) {
            return found;
        }
        Vector elsewhere = picked || asked.city.trim().length() == 0 ? new Vector() : streets(typed, asked, true);
        if (elsewhere.size() == 0) {
            RouteMateServer.status(root, 13, RouteMateServer.ERROR).addMessage(
                    "No street \"" + typed + "\" found in " + place(asked) + ".");
            return null;
        }
        Vector named = new Vector();
        Vector stops = new Vector();
        for (int i = 0; i < elsewhere.size(); i++) {
            String[] street = (String[]) elsewhere.elementAt(i);
            String key = street[2] + "," + street[3];
            if (named.contains(key)) {
                continue;
            }
            named.addElement(key);
            stops.addElement(cityStop(cityOf(street)).a());
        }
        if (named.size() == 1) {
            return elsewhere; // one other city has it: the street there, as when that city is picked from the list
        }
        TxNode entry = RouteMateServer.status(root, 13, RouteMateServer.OK);
        for (int i = 0; i < stops.size(); i++) {
            entry.addChild((TxNode) stops.elementAt(i));
        }
        return null;
    }

    // the city record of a street (its own city, state and ZIP; the position of its first point when
    // the data has no such city)
    private String[] cityOf(String[] street) {
        Vector cities = server.area.all("city");
        for (int i = 0; i < cities.size(); i++) {
            String[] city = (String[]) cities.elementAt(i);
            if (city[1].equalsIgnoreCase(street[2]) && city[2].equalsIgnoreCase(street[3])) {
                return city;
            }
        }
        int[] first = TestArea.points(street, 7)[0];
        return new String[] {"city", street[2], street[3], street[4], "" + first[0], "" + first[1]};
    }

    private static String place(Address asked) {
        return asked.city.trim().length() > 0 ? asked.city.trim() + ", " + asked.state.trim().toUpperCase() : asked.zip.trim();
    }

    private void streetAddress(TxNode root, String label, Address asked, boolean picked) {
        int space = label.indexOf(' ');
        int house = -1;
        String name = label;
        if (space > 0 && isNumber(label.substring(0, space))) {
            house = Integer.parseInt(label.substring(0, space));
            name = label.substring(space + 1).trim();
        }
        if (name.length() == 0 || isNumber(name)) {
            RouteMateServer.status(root, 13, RouteMateServer.ERROR).addMessage("Please enter a street name.");
            return;
        }
        Vector found = streetsOrCities(root, name, asked, picked);
        if (found == null) {
            return;
        }
        TxNode entry = RouteMateServer.status(root, 13, RouteMateServer.OK);
        for (int i = 0; i < found.size(); i++) {
            String[] street = (String[]) found.elementAt(i);
            int first = Integer.parseInt(street[5]);
            int last = Integer.parseInt(street[6]);
            int number = house;
            if (house < 0) {
                number = (first + last) / 2;
            } else if (house < first) {
                number = first;
            } else if (house > last) {
                number = last;
            }
            if (found.size() == 1 && number != house) {
                entry.addMessage(house < 0 ? "No house number: the middle of " + street[1] + " (" + number + ")."
                        : "House " + house + " is not on " + street[1] + " (" + first + "-" + last + "): " + number + " is the nearest.");
            }
            int[][] points = TestArea.points(street, 7);
            double along = last == first ? 0 : (double) (number - first) / (last - first);
            int[] at = pointAlong(points, along);
            entry.addChild(stop(0, number + " " + street[1], street, at, label).a());
        }
    }

    private void intersection(TxNode root, String first, String second, Address asked, boolean picked) {
        if (first.length() == 0 || second.length() == 0) {
            RouteMateServer.status(root, 13, RouteMateServer.ERROR).addMessage("Please enter both streets.");
            return;
        }
        Vector ones = streetsOrCities(root, first, asked, picked);
        if (ones == null) {
            return;
        }
        String[] found = (String[]) ones.elementAt(0);
        if (!inPlace(found, asked)) {
            // the first street is only in one other city: the second is looked for there
            asked.city = found[2];
            asked.state = found[3];
        }
        Vector twos = streetsOrCities(root, second, asked, picked);
        if (twos == null) {
            return;
        }
        Vector crossings = new Vector();
        for (int i = 0; i < ones.size(); i++) {
            String[] one = (String[]) ones.elementAt(i);
            for (int j = 0; j < twos.size(); j++) {
                String[] two = (String[]) twos.elementAt(j);
                if (one == two || !one[2].equalsIgnoreCase(two[2])) {
                    continue;
                }
                Vector points = crossings(TestArea.points(one, 7), TestArea.points(two, 7));
                for (int k = 0; k < points.size(); k++) {
                    crossings.addElement(stop(0, one[1] + " AT " + two[1], one, (int[]) points.elementAt(k),
                            one[1] + " AT " + two[1]));
                }
            }
        }
        if (crossings.size() == 0) {
            RouteMateServer.status(root, 13, RouteMateServer.ERROR).addMessage(
                    "\"" + first + "\" and \"" + second + "\" do not meet in " + place(asked) + ".");
            return;
        }
        TxNode entry = RouteMateServer.status(root, 13, RouteMateServer.OK);
        for (int i = 0; i < crossings.size(); i++) {
            entry.addChild(((Address) crossings.elementAt(i)).a());
        }
    }

    private static Address stop(int kind, String line, String[] street, int[] at, String label) {
        Address stop = new Address();
        stop.kind = kind;
        stop.label = label;
        stop.street = line;
        stop.city = street[2];
        stop.state = street[3];
        stop.zip = street[4];
        stop.latitude = at[0];
        stop.longitude = at[1];
        stop.resolved = true;
        stop.id = line.toUpperCase() + "," + street[2].toUpperCase() + "," + street[3].toUpperCase();
        return stop;
    }

    // ******* 15 and 123: airports ****************************************************************

    private void airports(TxNode root, String typed, String most) {
        int count = isNumber(most) ? Integer.parseInt(most) : 10;
        Vector found = matchingAirports(typed);
        if (found.size() == 0) {
            RouteMateServer.status(root, 15, RouteMateServer.ERROR).addMessage("No airport matches \"" + typed.trim() + "\".");
            return;
        }
        TxNode entry = RouteMateServer.status(root, 15, RouteMateServer.OK);
        for (int i = 0; i < found.size() && i < count; i++) {
            entry.addChild(airportStop((String[]) found.elementAt(i)).a());
        }
    }

    // the airport of a code (as picked from the suggestions), else the one airport of that name
    private void airport(TxNode root, String typed) {
        Vector found = matchingAirports(typed);
        if (found.size() != 1) {
            RouteMateServer.status(root, 123, RouteMateServer.ERROR).addMessage("No airport matches \"" + typed.trim() + "\".");
            return;
        }
        RouteMateServer.status(root, 123, RouteMateServer.OK).addChild(airportStop((String[]) found.elementAt(0)).a());
    }

    // by code first (exactly), else by a name or a word of it starting with the text
    private Vector matchingAirports(String typed) {
        String text = normal(typed);
        Vector byCode = new Vector();
        Vector byName = new Vector();
        Vector airports = server.area.all("airport");
        for (int i = 0; i < airports.size(); i++) {
            String[] airport = (String[]) airports.elementAt(i);
            String name = normal(airport[2]);
            if (text.length() == 0) {
                continue;
            }
            if (airport[1].equalsIgnoreCase(text)) {
                byCode.addElement(airport);
            } else if (name.startsWith(text) || name.indexOf(" " + text) >= 0) {
                byName.addElement(airport);
            }
        }
        return byCode.size() > 0 ? byCode : byName;
    }

    private Address airportStop(String[] airport) {
        Address stop = new Address();
        stop.kind = 4;
        stop.latitude = (int) Math.round(Double.parseDouble(airport[3]) * 100000);
        stop.longitude = (int) Math.round(Double.parseDouble(airport[4]) * 100000);
        stop.label = airport[1];
        stop.name = airport[1];
        stop.street = airport[2] + " (" + airport[1] + ")";
        stop.displayName = airport[2];
        stop.resolved = true;
        stop.id = airport[1];
        return stop;
    }

    // ******* 123: the nearest address to a position ************************************************

    private void nearestAddress(TxNode root, String latText, String lonText) {
        if (!isNumber(latText.startsWith("-") ? latText.substring(1) : latText)
                || !isNumber(lonText.startsWith("-") ? lonText.substring(1) : lonText)) {
            RouteMateServer.status(root, 123, RouteMateServer.ERROR).addMessage("No position was sent.");
            return;
        }
        int lat = Integer.parseInt(latText);
        int lon = Integer.parseInt(lonText);
        double scale = Math.cos(Math.toRadians(lat / 100000.0));
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        double bestAlong = 0;
        int[] bestPoint = null;
        Vector streets = server.area.all("street");
        for (int i = 0; i < streets.size(); i++) {
            String[] street = (String[]) streets.elementAt(i);
            int[][] points = TestArea.points(street, 7);
            double total = length(points, scale);
            double before = 0;
            for (int k = 0; k + 1 < points.length; k++) {
                double ax = points[k][1] * scale, ay = points[k][0];
                double bx = points[k + 1][1] * scale, by = points[k + 1][0];
                double dx = bx - ax, dy = by - ay;
                double span = dx * dx + dy * dy;
                double t = span == 0 ? 0 : ((lon * scale - ax) * dx + (lat - ay) * dy) / span;
                t = Math.max(0, Math.min(1, t));
                double px = ax + t * dx, py = ay + t * dy;
                double distance = Math.hypot(lon * scale - px, lat - py);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = street;
                    bestAlong = total == 0 ? 0 : (before + t * Math.sqrt(span)) / total;
                    bestPoint = new int[] {(int) Math.round(py), (int) Math.round(px / scale)};
                }
                before += Math.sqrt(span);
            }
        }
        TxNode entry = RouteMateServer.status(root, 123, RouteMateServer.OK);
        if (best == null || bestDistance > NEAREST_STREET) {
            // no street near: the client keeps the bare position
            return;
        }
        int first = Integer.parseInt(best[5]);
        int last = Integer.parseInt(best[6]);
        int number = (int) Math.round(first + bestAlong * (last - first));
        Address stop = stop(0, number + " " + best[1], best, bestPoint, number + " " + best[1]);
        entry.addChild(stop.a());
    }

    // ******* geometry ******************************************************************************

    private static double length(int[][] points, double scale) {
        double total = 0;
        for (int k = 0; k + 1 < points.length; k++) {
            total += Math.hypot((points[k + 1][1] - points[k][1]) * scale, points[k + 1][0] - points[k][0]);
        }
        return total;
    }

    // the point at a fraction of the way along a polyline, by length
    private static int[] pointAlong(int[][] points, double fraction) {
        double scale = Math.cos(Math.toRadians(points[0][0] / 100000.0));
        double goal = fraction * length(points, scale);
        for (int k = 0; k + 1 < points.length; k++) {
            double piece = Math.hypot((points[k + 1][1] - points[k][1]) * scale, points[k + 1][0] - points[k][0]);
            if (goal <= piece || k + 2 == points.length) {
                double t = piece == 0 ? 0 : Math.min(1, goal / piece);
                return new int[] {(int) Math.round(points[k][0] + t * (points[k + 1][0] - points[k][0])),
                        (int) Math.round(points[k][1] + t * (points[k + 1][1] - points[k][1]))};
            }
            goal -= piece;
        }
        return points[0];
    }

    // the points where two polylines cross (each crossing once)
    private static Vector crossings(int[][] a, int[][] b) {
        Vector found = new Vector();
        for (int i = 0; i + 1 < a.length; i++) {
            for (int j = 0; j + 1 < b.length; j++) {
                double x1 = a[i][1], y1 = a[i][0], x2 = a[i + 1][1], y2 = a[i + 1][0];
                double x3 = b[j][1], y3 = b[j][0], x4 = b[j + 1][1], y4 = b[j + 1][0];
                double d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
                if (d == 0) {
                    continue;
                }
                double t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
                double u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
                if (t < 0 || t > 1 || u < 0 || u > 1) {
                    continue;
                }
                int[] point = new int[] {(int) Math.round(y1 + t * (y2 - y1)), (int) Math.round(x1 + t * (x2 - x1))};
                boolean seen = false;
                for (int k = 0; k < found.size(); k++) {
                    int[] other = (int[]) found.elementAt(k);
                    seen |= other[0] == point[0] && other[1] == point[1];
                }
                if (!seen) {
                    found.addElement(point);
                }
            }
        }
        return found;
    }

    // ******* text ***********************************************************************************

    private static boolean isNumber(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    private static final String[][] SUFFIXES = {{"street", "st"}, {"avenue", "ave"}, {"av", "ave"}, {"road", "rd"},
        {"boulevard", "blvd"}, {"drive", "dr"}};

    // lower case, single spaces, no dots, the long street suffixes as the data writes them
    static String normal(String text) {
        StringBuffer out = new StringBuffer();
        String[] words = text.toLowerCase().replace('.', ' ').trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            for (int k = 0; k < SUFFIXES.length; k++) {
                if (i > 0 && word.equals(SUFFIXES[k][0])) {
                    word = SUFFIXES[k][1];
                }
            }
            out.append(i > 0 ? " " : "").append(word);
        }
        return out.toString();
    }
}
