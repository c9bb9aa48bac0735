/*
 * Stand-in for the RouteMate server: routes and traffic (requests 31-35, 38, 200-208), computed on the
 * test area's road graph: the data's "street" geometries with a "road" record (class, speed, one-way),
 * split where they cross, a shortest-time (or -length) path for the route style, encoded as the edge
 * store [18] and the route [15]{[2] legs of Item maneuvers} that RouteCalculatorTask / RouteLeg / Item /
 * RouteData read; traffic from the "slow" and "incident" records.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import unnamed.RouteData;
import unnamed.TxNode;

final class Routes {
    static final int OK = 64;
    static final int PREVIEW = 68;
    static final int AMBIGUOUS = 72;
    static final int NO_BETTER = 90;
    // a route that can't be made: the client shows the message of this status (RouteCalculatorTask reads it for 0x45)
    static final int NO_ROUTE = 69;
    // seconds the client waits before it asks again for the prompts of a route this server does not hold
    static final int PROMPT_RETRY = 60;

    // route styles (pref 0 codes)
    static final int FASTEST = 1;
    static final int SHORTEST = 2;
    static final int AVOID_HIGHWAYS = 3;
    static final int TRAFFIC = 4;
    static final int PEDESTRIAN = 7;

    // Item.type (the maneuver at the end of the item, also its prompt clip) and Item.turnCode (its icon)
    static final int TYPE_CONTINUE = 1;
    static final int TYPE_LEFT = 2;
    static final int TYPE_ARRIVE = 4;
    static final int TYPE_RIGHT = 8;
    static final int TYPE_UTURN = 9;
    static final int ICON_CONTINUE = 1;
    static final int ICON_LEFT = 2;
    static final int ICON_RIGHT = 3;
    static final int ICON_UTURN = 4;
    static final int ICON_ARRIVE = 17;

    private final RouteMateServer server;
    private int nextRouteId = 1000;
    // phone -> Trip
    private final Hashtable trips = new Hashtable();

    Routes(RouteMateServer server) {
        this.server = server;
    }

    // one street of the graph
    static final class Road {
        String name;
        String city;
        int roadClass;
        int speed; // km/h
        boolean oneWay;
        Vector points = new Vector(); // int[]{lat, lon}
    }

    static final class Edge {
        int from;
        int to;
        Road road;
        int[] a;
        int[] b;
        int meters; // coordinate units (about 1.1 m), as the client measures
        int trafficSpeed; // km/h, the road's speed where nothing is slow
    }

    // a directed step of a path
    static final class Step {
        Edge edge;
        boolean forward;

        int[] start() {
            return forward ? edge.a : edge.b;
        }

        int[] end() {
            return forward ? edge.b : edge.a;
        }
    }

    static final class Graph {
        Vector edges = new Vector();
        Vector nodes = new Vector(); // int[]{lat, lon}
        Hashtable index = new Hashtable();

        int node(int[] p) {
            String key = p[0] + "," + p[1];
            Integer id = (Integer) index.get(key);
            if (id == null) {
                id = new Integer(nodes.size());
                nodes.addElement(p);
                index.put(key, id);
            }
            return id.intValue();
        }
    }

    static final class Trip {
        int[] destination;
        String destinationName = "";
        int style = FASTEST;
        Vector avoid = new Vector();
        int routeId;
        Vector steps; // the current route
        Vector suggestedAvoid; // the roads of a suggested detour, taken by the next reroute
        int suggestedStyle;
        Vector candidates; // Road, "I found you on"
    }

    // answers request id into root; false when this part of the server does not take it. This part is handed
    // the whole request, not only its command node: the GPS fixes [51] travel beside the command node
    boolean answer(TxNode root, int id, TxNode request, String phone) {
        TxNode cmd = request.getChild(0);
        switch (id) {
            case 31:
            case 32:
            case 33:
            case 34:
                route(root, id, cmd, phone, fixes(request));
                return true;
            case 35:
                prompts(RouteMateServer.status(root, 35, OK), cmd, phone);
                return true;
            case 38:
                more(root, cmd, phone);
                return true;
            case 202:
                overview(root, phone);
                return true;
            case 206:
                accept(root, phone);
                return true;
            case 203:
            case 205:
            case 207:
            case 208:
                detour(root, id, cmd, phone, fixes(request));
                return true;
            case 204:
                aroundIncident(root, cmd, phone, fixes(request));
                return true;
            case 200:
                trafficSummary(root, cmd, phone);
                return true;
            case 201:
                incidentsAhead(root, cmd, phone);
                return true;
            default:
                return false;
        }
    }

    // the GPS fixes [51] of the request, newest first: int[]{lat, lon, speed, heading}
    private static Vector fixes(TxNode request) {
        Vector out = new Vector();
        for (int i = 1; i < request.getChildCount(); i++) {
            TxNode list = request.getChild(i);
            if (list.getValueCount() > 0 && list.getValue(0) == 51) {
                for (int j = 0; j < list.getChildCount(); j++) {
                    TxNode fix = list.getChild(j);
                    out.addElement(new int[]{(int) fix.getValue(1), (int) fix.getValue(2), (int) fix.getValue(3),
                            (int) fix.getValue(4)});
                }
            }
        }
        return out;
    }

    private Trip trip(String phone) {
        Trip trip = (Trip) trips.get(phone);
        if (trip == null) {
            trip = new Trip();
            trips.put(phone, trip);
        }
        return trip;
    }

    // ---- routes ----

    private void route(TxNode root, int id, TxNode cmd, String phone, Vector fixes) {
        Trip trip = trip(phone);
        int[] origin = null;
        String originRoad = null;
        if (id == 34 || id == 33) {
            TxNode dest = stop(cmd, 0);
            int[] target = dest == null ? null : locate(dest);
            if (target == null) {
                RouteMateServer.status(root, id, NO_ROUTE).addMessage("The destination could not be found on the test area's map.");
                return;
            }
            trip.destination = target;
            trip.destinationName = dest == null ? "" : RouteMateServer.message(dest, 1);
            trip.style = style(RouteMateServer.message(cmd, id == 34 ? 0 : 1));
            trip.avoid = new Vector();
            trip.suggestedAvoid = null;
            trip.candidates = null;
        }
        if (trip.destination == null) {
            RouteMateServer.status(root, id, NO_ROUTE).addMessage("There is no trip to continue.");
            return;
        }
        if (id == 34) {
            TxNode from = stop(cmd, 1);
            origin = from == null ? null : locate(from);
            if (origin == null) {
                RouteMateServer.status(root, id, NO_ROUTE).addMessage("The starting point could not be found on the test area's map.");
                return;
            }
            // a typed origin must be near a road, as the destination (path)
            if (distanceToRoads(roads(), origin) > rule("nearroad", 300)) {
                RouteMateServer.status(root, id, NO_ROUTE).addMessage("The roads of the test area don't reach the starting point.");
                return;
            }
        } else {
            if (fixes.size() == 0) {
                RouteMateServer.status(root, id, NO_ROUTE).addMessage("No GPS position was sent.");
                return;
            }
            origin = (int[]) fixes.elementAt(0);
            if (id == 32 && trip.candidates != null) {
                int index = parse(RouteMateServer.message(cmd, 0));
                if (index >= 0 && index < trip.candidates.size()) {
                    originRoad = ((Road) trip.candidates.elementAt(index)).name;
                }
            }
            if (id == 31 && trip.suggestedAvoid != null) {
                trip.avoid = trip.suggestedAvoid;
                trip.style = trip.suggestedStyle;
                trip.suggestedAvoid = null;
            }
        }
        Vector roads = roads();
        if (id == 33 && originRoad == null) {
            // a position too far from any road: the roads near it, for "I found you on"
            int near = rule("nearroad", 300);
            Vector candidates = nearestRoads(roads, origin, near * 4);
            if (distanceToRoads(roads, origin) > near) {
                if (candidates.size() == 0) {
                    RouteMateServer.status(root, id, NO_ROUTE).addMessage("You are not near any road of the test area.");
                    return;
                }
                trip.candidates = candidates;
                TxNode entry = RouteMateServer.status(root, id, AMBIGUOUS);
                for (int i = 0; i < candidates.size(); i++) {
                    entry.addMessage(((Road) candidates.elementAt(i)).name);
                }
                return;
            }
        }
        Vector steps = path(roads, origin, trip.destination, trip.style, trip.avoid, originRoad);
        if (steps == null) {
            RouteMateServer.status(root, id, NO_ROUTE).addMessage("The roads of the test area don't reach the destination.");
            return;
        }
        trip.steps = steps;
        trip.routeId = nextRouteId++;
        trip.candidates = null;
        TxNode entry = RouteMateServer.status(root, id, id == 34 ? PREVIEW : OK);
        addRoute(entry, trip);
    }

    private void accept(TxNode root, String phone) {
        Trip trip = trip(phone);
        if (trip.steps == null) {
            RouteMateServer.status(root, 206, RouteMateServer.ERROR).addMessage("There is no route.");
            return;
        }
        if (trip.suggestedAvoid != null) {
            Vector steps = path(roads(), trip.steps.size() > 0 ? ((Step) trip.steps.elementAt(0)).start() : trip.destination,
                    trip.destination, trip.suggestedStyle, trip.suggestedAvoid, null);
            if (steps != null) {
                trip.steps = steps;
                trip.avoid = trip.suggestedAvoid;
                trip.style = trip.suggestedStyle;
                trip.routeId = nextRouteId++;
            }
            trip.suggestedAvoid = null;
        }
        addRoute(RouteMateServer.status(root, 206, OK), trip);
    }

    // 38: the edges of the route again, with the index of the last maneuver they reach
    private void more(TxNode root, TxNode cmd, String phone) {
        Trip trip = trip(phone);
        if (trip.steps == null) {
            RouteMateServer.status(root, 38, RouteMateServer.ERROR).addMessage("There is no route.");
            return;
        }
        Vector items = maneuvers(trip.steps, trip.style);
        TxNode entry = RouteMateServer.status(root, 38, OK);
        entry.addMessage("" + trip.routeId);
        entry.addMessage(RouteMateServer.message(cmd, 1));
        entry.addMessage("" + (items.size() - 1));
        entry.addChild(edgeStore(trip.steps));
    }

    // 35: [19] one street-name prompt reference per maneuver of the route the request names ([3] its id),
    // [0x21, first edge id * 10], which the client files under the maneuver's first edge id
    // (RouteCalculatorTask.storeEntries) and asks for until it has all; for a route this server did not make
    // (or no longer holds) none, and [8] the seconds the client waits before it asks again (waitAndRoute)
    private void prompts(TxNode entry, TxNode cmd, String phone) {
        Trip trip = trip(phone);
        TxNode store = new TxNode();
        store.addValue(19);
        boolean named = trip.steps != null && parse(RouteMateServer.message(cmd, 3)) == trip.routeId;
        if (named) {
            Vector items = maneuvers(trip.steps, trip.style);
            for (int i = 0; i < items.size(); i++) {
                TxNode prompt = new TxNode();
                prompt.addValue(0x21);
                prompt.addValue((((Maneuver) items.elementAt(i)).first + 1) * 10);
                store.addChild(prompt);
            }
        }
        entry.addChild(store);
        entry.addChild(mode(named ? 0 : PROMPT_RETRY));
    }

    private static TxNode mode() {
        return mode(0);
    }

    private static TxNode mode(int wait) {
        TxNode mode = new TxNode();
        mode.addValue(8);
        mode.addValue(wait);
        return mode;
    }

    private void addRoute(TxNode entry, Trip trip) {
        entry.addChild(edgeStore(trip.steps));
        TxNode routes = new TxNode();
        routes.addValue(15);
        routes.addValue(trip.routeId);
        routes.addValue(0);
        routes.addValue(0);
        routes.addChild(routeNode(trip));
        entry.addChild(routes);
        entry.addChild(mode());
    }

    // [18]: child0 binary = the edge records (RouteData), child1 binary = name ids, msgs = names
    private static TxNode edgeStore(Vector steps) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        Vector names = new Vector();
        for (int i = 0; i < steps.size(); i++) {
            Step step = (Step) steps.elementAt(i);
            int nameId = names.indexOf(step.edge.road.name);
            if (nameId < 0) {
                nameId = names.size();
                names.addElement(step.edge.road.name);
            }
            RouteData data = new RouteData();
            data.code = new Integer(i + 1);
            data.lowCode = new Integer(nameId);
            data.highCode = null;
            data.scale = 256;
            data.flags = (byte) step.edge.road.roadClass;
            int[] a = step.start();
            int[] b = step.end();
            data.points = new int[]{a[0], a[1], b[0], b[1]};
            byte[] bytes = data.encode();
            records.write(bytes, 0, bytes.length);
        }
        TxNode store = new TxNode();
        store.addValue(18);
        TxNode edges = new TxNode();
        edges.binary = records.toByteArray();
        store.addChild(edges);
        TxNode nameNode = new TxNode();
        ByteArrayOutputStream ids = new ByteArrayOutputStream();
        for (int i = 0; i < names.size(); i++) {
            RouteMateServer.writeIntLE(ids, i);
            nameNode.addMessage((String) names.elementAt(i));
        }
        nameNode.binary = ids.toByteArray();
        store.addChild(nameNode);
        return store;
    }

    // one maneuver: the steps along one street, the turn at its end
    static final class Maneuver {
        String name;
        int first;
        int last; // step indexes
        int meters; // coordinate units (about 1.1 m), as the client measures
        int seconds;
        int type;
        int icon;
    }

    private Vector maneuvers(Vector steps, int style) {
        Vector out = new Vector();
        Maneuver current = null;
        for (int i = 0; i < steps.size(); i++) {
            Step step = (Step) steps.elementAt(i);
            if (current == null || !current.name.equals(step.edge.road.name)) {
                current = new Maneuver();
                current.name = step.edge.road.name;
                current.first = i;
                out.addElement(current);
            }
            current.last = i;
            current.meters += step.edge.meters;
            current.seconds += seconds(step.edge, style, true);
        }
        for (int i = 0; i < out.size(); i++) {
            Maneuver m = (Maneuver) out.elementAt(i);
            if (i == out.size() - 1) {
                m.type = TYPE_ARRIVE;
                m.icon = ICON_ARRIVE;
                continue;
            }
            Maneuver next = (Maneuver) out.elementAt(i + 1);
            int turn = turn((Step) steps.elementAt(m.last), (Step) steps.elementAt(next.first));
            if (turn > 150 || turn < -150) {
                m.type = TYPE_UTURN;
                m.icon = ICON_UTURN;
            } else if (turn > 30) {
                m.type = TYPE_RIGHT;
                m.icon = ICON_RIGHT;
            } else if (turn < -30) {
                m.type = TYPE_LEFT;
                m.icon = ICON_LEFT;
            } else {
                m.type = TYPE_CONTINUE;
                m.icon = ICON_CONTINUE;
            }
        }
        return out;
    }

    // the turn from one step into the next, degrees clockwise (right positive)
    static int turn(Step in, Step out) {
        double a = bearing(in.start(), in.end());
        double b = bearing(out.start(), out.end());
        double d = b - a;
        while (d > 180) {
            d -= 360;
        }
        while (d <= -180) {
            d += 360;
        }
        return (int) Math.round(d);
    }

    // compass bearing of a to b, degrees
    static double bearing(int[] a, int[] b) {
        double north = b[0] - a[0];
        double east = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0] / 100000.0));
        return Math.toDegrees(Math.atan2(east, north));
    }

    // [2, routeId, timestamp, version, length] with one Item node a maneuver
    private TxNode routeNode(Trip trip) {
        Vector items = maneuvers(trip.steps, trip.style);
        int total = 0;
        for (int i = 0; i < items.size(); i++) {
            total += ((Maneuver) items.elementAt(i)).meters;
        }
        TxNode route = new TxNode();
        route.addValue(2);
        route.addValue(trip.routeId);
        route.addValue(System.currentTimeMillis() / 1000);
        route.addValue(1);
        route.addValue(total);
        int remaining = total;
        for (int i = 0; i < items.size(); i++) {
            Maneuver m = (Maneuver) items.elementAt(i);
            TxNode item = new TxNode();
            item.addValue(m.type);
            item.addValue(0);
            item.addValue(m.icon);
            item.addValue(m.meters);
            item.addValue(remaining);
            item.addValue(m.seconds);
            item.addValue(0);
            item.addValue(0);
            item.addValue(0);
            item.addValue(0);
            item.addValue(0);
            item.addValue(0);
            remaining -= m.meters;
            item.addMessage(m.name);
            item.addMessage("");
            item.addMessage(m.name);
            ByteArrayOutputStream ids = new ByteArrayOutputStream();
            for (int s = m.first; s <= m.last; s++) {
                RouteMateServer.writeIntLE(ids, s + 1);
            }
            item.binary = ids.toByteArray();
            route.addChild(item);
        }
        return route;
    }

    // ---- the road graph ----

    private Vector roads() {
        Vector out = new Vector();
        Vector streets = server.area.all("street");
        Vector records = server.area.all("road");
        for (int r = 0; r < records.size(); r++) {
            String[] road = (String[]) records.elementAt(r);
            for (int i = 0; i < streets.size(); i++) {
                String[] street = (String[]) streets.elementAt(i);
                if (street[1].equalsIgnoreCase(road[1]) && street[2].equalsIgnoreCase(road[2])) {
                    Road item = new Road();
                    item.name = street[1];
                    item.city = street[2];
                    item.roadClass = Integer.parseInt(road[3]);
                    item.speed = Integer.parseInt(road[4]);
                    item.oneWay = "1".equals(road[5]);
                    for (int p = 7; p < street.length; p++) {
                        item.points.addElement(TestArea.point(street[p]));
                    }
                    out.addElement(item);
                }
            }
        }
        return out;
    }

    // the graph of the roads, split where they cross each other and at the extra points given
    private Graph graph(Vector roads, Vector extra) {
        Graph graph = new Graph();
        for (int r = 0; r < roads.size(); r++) {
            Road road = (Road) roads.elementAt(r);
            Vector line = road.points;
            for (int s = 0; s + 1 < line.size(); s++) {
                int[] a = (int[]) line.elementAt(s);
                int[] b = (int[]) line.elementAt(s + 1);
                // the cuts on this piece, by their place along it
                Vector cuts = new Vector();
                Vector places = new Vector();
                for (int o = 0; o < roads.size(); o++) {
                    if (o == r) {
                        continue;
                    }
                    Vector other = ((Road) roads.elementAt(o)).points;
                    for (int t = 0; t + 1 < other.size(); t++) {
                        double[] x = cross(a, b, (int[]) other.elementAt(t), (int[]) other.elementAt(t + 1));
                        if (x != null) {
                            addCut(cuts, places, new int[]{(int) Math.round(a[0] + x[0] * (b[0] - a[0])),
                                    (int) Math.round(a[1] + x[0] * (b[1] - a[1]))}, x[0]);
                        }
                    }
                }
                for (int e = 0; e < extra.size(); e++) {
                    int[] p = (int[]) extra.elementAt(e);
                    double along = along(a, b, p);
                    int[] q = at(a, b, along);
                    if (q[0] == p[0] && q[1] == p[1]) {
                        addCut(cuts, places, p, along);
                    }
                }
                int[] prev = a;
                for (int c = 0; c <= cuts.size(); c++) {
                    int[] next = c < cuts.size() ? (int[]) cuts.elementAt(c) : b;
                    if (next[0] != prev[0] || next[1] != prev[1]) {
                        Edge edge = new Edge();
                        edge.road = road;
                        edge.a = prev;
                        edge.b = next;
                        edge.from = graph.node(prev);
                        edge.to = graph.node(next);
                        edge.meters = meters(prev, next);
                        edge.trafficSpeed = road.speed;
                        graph.edges.addElement(edge);
                    }
                    prev = next;
                }
            }
        }
        applySlow(graph);
        return graph;
    }

    private static void addCut(Vector cuts, Vector places, int[] p, double place) {
        int i = 0;
        while (i < places.size() && ((Double) places.elementAt(i)).doubleValue() < place) {
            i++;
        }
        cuts.insertElementAt(p, i);
        places.insertElementAt(new Double(place), i);
    }

    // where a-b crosses c-d: {place along a-b, place along c-d}, or null
    static double[] cross(int[] a, int[] b, int[] c, int[] d) {
        double rx = b[0] - a[0], ry = b[1] - a[1], sx = d[0] - c[0], sy = d[1] - c[1];
        double den = rx * sy - ry * sx;
        if (den == 0) {
            return null;
        }
        double t = ((c[0] - a[0]) * sy - (c[1] - a[1]) * sx) / den;
        double u = ((c[0] - a[0]) * ry - (c[1] - a[1]) * rx) / den;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new double[]{t, u};
    }

    // the place (0..1) along a-b nearest to p
    static double along(int[] a, int[] b, int[] p) {
        double dx = b[0] - a[0], dy = (b[1] - a[1]) * lonScale(a);
        double len = dx * dx + dy * dy;
        if (len == 0) {
            return 0;
        }
        double t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * lonScale(a) * dy) / len;
        return Math.max(0, Math.min(1, t));
    }

    static int[] at(int[] a, int[] b, double t) {
        return new int[]{(int) Math.round(a[0] + t * (b[0] - a[0])), (int) Math.round(a[1] + t * (b[1] - a[1]))};
    }

    static double lonScale(int[] p) {
        return Math.cos(Math.toRadians(p[0] / 100000.0));
    }

    // metres in one coordinate unit (1e-5 degree) north-south
    static final double METERS = 1.11195;

    // the length between two DM5 points in the client's distance unit (the coordinate unit, east-west
    // scaled by the latitude, as RouteData measures its steps)
    static int meters(int[] a, int[] b) {
        return (int) Math.round(distance(a, b));
    }

    // the distance (DM5, east-west scaled) from p to the nearest point of a road
    static double distance(int[] p, int[] q) {
        double dy = q[0] - p[0];
        double dx = (q[1] - p[1]) * lonScale(p);
        return Math.sqrt(dx * dx + dy * dy);
    }

    // the nearest point of the roads (only those named, when a name is given) to p
    private static int[] snap(Vector roads, int[] p, String name) {
        int[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int r = 0; r < roads.size(); r++) {
            Road road = (Road) roads.elementAt(r);
            if (name != null && !road.name.equals(name)) {
                continue;
            }
            for (int s = 0; s + 1 < road.points.size(); s++) {
                int[] a = (int[]) road.points.elementAt(s);
                int[] b = (int[]) road.points.elementAt(s + 1);
                int[] q = at(a, b, along(a, b, p));
                double d = distance(p, q);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = q;
                }
            }
        }
        return best;
    }

    private static double distanceToRoads(Vector roads, int[] p) {
        int[] q = snap(roads, p, null);
        return q == null ? Double.MAX_VALUE : distance(p, q);
    }

    // the roads within reach of p, nearest first, one per name
    private static Vector nearestRoads(Vector roads, int[] p, double reach) {
        Vector out = new Vector();
        Vector distances = new Vector();
        for (int r = 0; r < roads.size(); r++) {
            Road road = (Road) roads.elementAt(r);
            int[] q = snap(roads, p, road.name);
            double d = distance(p, q);
            boolean known = false;
            for (int i = 0; i < out.size(); i++) {
                known |= ((Road) out.elementAt(i)).name.equals(road.name);
            }
            if (d > reach || known) {
                continue;
            }
            int i = 0;
            while (i < distances.size() && ((Double) distances.elementAt(i)).doubleValue() < d) {
                i++;
            }
            out.insertElementAt(road, i);
            distances.insertElementAt(new Double(d), i);
        }
        return out;
    }

    // the slow spans of the data: the edges whose middle lies on one take its speed
    private void applySlow(Graph graph) {
        Vector slow = server.area.all("slow");
        for (int i = 0; i < graph.edges.size(); i++) {
            Edge edge = (Edge) graph.edges.elementAt(i);
            String[] span = slowSpan(slow, edge);
            if (span != null) {
                edge.trafficSpeed = Math.min(edge.trafficSpeed, Integer.parseInt(span[5]));
            }
        }
    }

    private static String[] slowSpan(Vector slow, Edge edge) {
        int[] middle = new int[]{(edge.a[0] + edge.b[0]) / 2, (edge.a[1] + edge.b[1]) / 2};
        for (int s = 0; s < slow.size(); s++) {
            String[] span = (String[]) slow.elementAt(s);
            if (!span[1].equalsIgnoreCase(edge.road.name) || !span[2].equalsIgnoreCase(edge.road.city)) {
                continue;
            }
            int[] a = TestArea.point(span[3]);
            int[] b = TestArea.point(span[4]);
            if (distance(middle, at(a, b, along(a, b, middle))) <= 5) {
                return span;
            }
        }
        return null;
    }

    // the seconds to drive an edge in a style, with the traffic's speed or the road's own
    static int seconds(Edge edge, int style, boolean traffic) {
        int speed = style == PEDESTRIAN ? 5 : traffic ? edge.trafficSpeed : edge.road.speed;
        return (int) Math.round(edge.meters * METERS * 3.6 / Math.max(1, speed));
    }

    // the cost of an edge in a style (seconds, or metres for the shortest)
    static double cost(Edge edge, int style) {
        switch (style) {
            case SHORTEST:
            case PEDESTRIAN:
                return edge.meters;
            case TRAFFIC:
                return edge.meters * 3.6 / edge.trafficSpeed;
            case AVOID_HIGHWAYS:
                return edge.meters * 3.6 / edge.road.speed * (edge.road.roadClass >= 4 ? 20 : 1);
            default:
                return edge.meters * 3.6 / edge.road.speed;
        }
    }

    // the path from origin to destination on the roads (a shortest-cost search over directed edges,
    // with a cost for each turn), null where the roads don't join them
    private Vector path(Vector roads, int[] origin, int[] destination, int style, Vector avoid, String originRoad) {
        int[] start = snap(roads, origin, originRoad);
        int[] end = snap(roads, destination, null);
        if (start == null || end == null) {
            return null;
        }
        // the destination must be near a road
        if (distance(destination, end) > rule("nearroad", 300)) {
            return null;
        }
        Vector extra = new Vector();
        extra.addElement(start);
        extra.addElement(end);
        Graph graph = graph(roads, extra);
        int startNode = graph.node(start);
        int endNode = graph.node(end);
        int count = graph.edges.size() * 2;
        double[] best = new double[count];
        int[] back = new int[count];
        boolean[] done = new boolean[count];
        for (int i = 0; i < count; i++) {
            best[i] = Double.MAX_VALUE;
            back[i] = -1;
        }
        boolean ahead = false;
        for (int i = 0; i < count; i++) {
            Step step = step(graph, i);
            // the road the car is on is left even when it is one to avoid
            if (usable(step, style, null) && graph.node(step.start()) == startNode) {
                best[i] = cost(step.edge, style);
                ahead |= !behind(origin, step);
            }
        }
        // a moving car is routed on the way it is heading (no U-turn) where a road leads on that way
        for (int i = 0; ahead && i < count; i++) {
            if (best[i] < Double.MAX_VALUE && behind(origin, step(graph, i))) {
                best[i] = Double.MAX_VALUE;
            }
        }
        int goal = -1;
        while (true) {
            int current = -1;
            for (int i = 0; i < count; i++) {
                if (!done[i] && best[i] < Double.MAX_VALUE && (current < 0 || best[i] < best[current])) {
                    current = i;
                }
            }
            if (current < 0) {
                break;
            }
            done[current] = true;
            Step step = step(graph, current);
            int at = graph.node(step.end());
            if (at == endNode) {
                goal = current;
                break;
            }
            for (int i = 0; i < count; i++) {
                if (done[i] || i == (current ^ 1)) {
                    continue;
                }
                Step next = step(graph, i);
                if (graph.node(next.start()) != at || !usable(next, style, avoid)) {
                    continue;
                }
                double turnCost = next.edge.road == step.edge.road ? 0 : (style == SHORTEST || style == PEDESTRIAN ? 30 : 10);
                double c = best[current] + cost(next.edge, style) + turnCost;
                if (c < best[i]) {
                    best[i] = c;
                    back[i] = current;
                }
            }
        }
        if (goal < 0) {
            return null;
        }
        Vector steps = new Vector();
        for (int i = goal; i >= 0; i = back[i]) {
            steps.insertElementAt(step(graph, i), 0);
        }
        return steps;
    }

    // whether a step leads back against the heading of a moving GPS fix {lat, lon, speed, heading}
    private static boolean behind(int[] fix, Step step) {
        if (fix.length < 4 || fix[2] <= 0) {
            return false;
        }
        double d = Math.abs(bearing(step.start(), step.end()) - fix[3]) % 360;
        return d > 90 && d < 270;
    }

    private static Step step(Graph graph, int index) {
        Step step = new Step();
        step.edge = (Edge) graph.edges.elementAt(index >> 1);
        step.forward = (index & 1) == 0;
        return step;
    }

    private static boolean usable(Step step, int style, Vector avoid) {
        if (!step.forward && step.edge.road.oneWay && style != PEDESTRIAN) {
            return false;
        }
        for (int i = 0; avoid != null && i < avoid.size(); i++) {
            if (((String) avoid.elementAt(i)).equalsIgnoreCase(step.edge.road.name)) {
                return false;
            }
        }
        return true;
    }

    // ---- stops, styles, rules ----

    // the n-th stop node (an Address: values [kind, lat, lon, resolved]) among the command's children
    private static TxNode stop(TxNode cmd, int n) {
        int seen = 0;
        for (int i = 0; i < cmd.getChildCount(); i++) {
            TxNode child = cmd.getChild(i);
            long code = child.getValueCount() > 0 ? child.getValue(0) : -1;
            if (code == 86 || code == 82 || code == 83 || code == 87 || code == 85) {
                continue;
            }
            if (seen++ == n) {
                return child;
            }
        }
        return null;
    }

    // the position of a stop: its own, else its house number and street on the data's streets
    private int[] locate(TxNode stop) {
        int lat = stop.getValueCount() > 1 ? (int) stop.getValue(1) : 0;
        int lon = stop.getValueCount() > 2 ? (int) stop.getValue(2) : 0;
        if (lat != 0 || lon != 0) {
            return new int[]{lat, lon};
        }
        String street = RouteMateServer.message(stop, 1).trim();
        String city = RouteMateServer.message(stop, 2).trim();
        int house = -1;
        int space = street.indexOf(' ');
        if (space > 0) {
            house = parse(street.substring(0, space));
            if (house >= 0) {
                street = street.substring(space + 1).trim();
            }
        }
        Vector streets = server.area.all("street");
        for (int i = 0; i < streets.size(); i++) {
            String[] record = (String[]) streets.elementAt(i);
            if (!record[1].equalsIgnoreCase(street) || (city.length() > 0 && !record[2].equalsIgnoreCase(city))) {
                continue;
            }
            int first = Integer.parseInt(record[5]);
            int last = Integer.parseInt(record[6]);
            double t = house < 0 || last == first ? 0.5 : Math.max(0, Math.min(1, (house - first) / (double) (last - first)));
            int[] a = TestArea.point(record[7]);
            int[] b = TestArea.point(record[record.length - 1]);
            return at(a, b, t);
        }
        return null;
    }

    private static int style(String code) {
        int style = parse(code);
        return style == SHORTEST || style == AVOID_HIGHWAYS || style == TRAFFIC || style == PEDESTRIAN ? style : FASTEST;
    }

    private int rule(String kind, int fallback) {
        String[] record = server.area.first(kind);
        return record == null ? fallback : Integer.parseInt(record[1]);
    }

    static int parse(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- the route picture and overview ----

    // 202: the route's line as Route.fromBytes reads it: lat, lon (int32 LE), a scale (int16 LE), then
    // per point a signed byte pair of the steps (lat, lon) divided by the scale
    private void overview(TxNode root, String phone) {
        Trip trip = trip(phone);
        if (trip.steps == null) {
            RouteMateServer.status(root, 202, RouteMateServer.ERROR).addMessage("There is no route.");
            return;
        }
        Vector points = new Vector();
        points.addElement(((Step) trip.steps.elementAt(0)).start());
        int largest = 1;
        for (int i = 0; i < trip.steps.size(); i++) {
            int[] a = ((Step) trip.steps.elementAt(i)).start();
            int[] b = ((Step) trip.steps.elementAt(i)).end();
            points.addElement(b);
            largest = Math.max(largest, Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])));
        }
        int scale = largest / 127 + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] first = (int[]) points.elementAt(0);
        RouteMateServer.writeIntLE(out, first[0]);
        RouteMateServer.writeIntLE(out, first[1]);
        out.write(scale & 0xFF);
        out.write(scale >> 8 & 0xFF);
        int lat = first[0];
        int lon = first[1];
        for (int i = 1; i < points.size(); i++) {
            int[] p = (int[]) points.elementAt(i);
            int dLat = (p[0] - lat) / scale;
            int dLon = (p[1] - lon) / scale;
            out.write(dLat);
            out.write(dLon);
            lat += dLat * scale;
            lon += dLon * scale;
        }
        RouteMateServer.status(root, 202, OK).binary = out.toByteArray();
    }

    // 203 avoid the named roads, 205 least delay, 207/208 the same from a reported issue: a detour from the
    // car to the destination; the picture of its size, its bounds and the time it saves, or "No Better Route";
    // the time is that of the minutes both routes read (rounded as the client shows them), below 0 when slower
    private void detour(TxNode root, int id, TxNode cmd, String phone, Vector fixes) {
        Trip trip = trip(phone);
        if (trip.steps == null || trip.destination == null) {
            RouteMateServer.status(root, id, NO_BETTER).addMessage("No Better Route.");
            return;
        }
        Vector avoid = new Vector();
        for (int i = 0; i < trip.avoid.size(); i++) {
            avoid.addElement(trip.avoid.elementAt(i));
        }
        for (int i = 0; i < cmd.getChildCount(); i++) {
            TxNode child = cmd.getChild(i);
            if (child.getValueCount() == 0) {
                for (int m = 0; m < child.getMessageCount(); m++) {
                    if (child.getMessage(m) != null && child.getMessage(m).length() > 0) {
                        avoid.addElement(child.getMessage(m));
                    }
                }
            }
        }
        boolean namedRoads = avoid.size() > trip.avoid.size();
        int style = namedRoads ? trip.style : TRAFFIC;
        Vector roads = roads();
        int[] from = fixes.size() > 0 ? (int[]) fixes.elementAt(0) : ((Step) trip.steps.elementAt(0)).start();
        Vector now = path(roads, from, trip.destination, trip.style, trip.avoid, null);
        Vector better = path(roads, from, trip.destination, style, avoid, null);
        int nowSeconds = travelSeconds(now);
        int betterSeconds = travelSeconds(better);
        if (better == null || sameRoads(now, better) || (!namedRoads && betterSeconds >= nowSeconds)) {
            RouteMateServer.status(root, id, NO_BETTER).addMessage("No Better Route.");
            return;
        }
        trip.suggestedAvoid = avoid;
        trip.suggestedStyle = style;
        int width = 176;
        int height = 150;
        if (id == 203 || id == 205) {
            if (cmd.getMessageCount() > 9) {
                width = Math.max(16, parse(RouteMateServer.message(cmd, 8)));
                height = Math.max(16, parse(RouteMateServer.message(cmd, 9)));
            }
        } else if (cmd.getMessageCount() > 2) {
            width = Math.max(16, parse(RouteMateServer.message(cmd, 1)));
            height = Math.max(16, parse(RouteMateServer.message(cmd, 2)));
        }
        int[] bounds = bounds(better, now);
        TxNode picture = new TxNode();
        picture.addValue(bounds[2]);
        picture.addValue(bounds[3]);
        picture.addValue(bounds[0]);
        picture.addValue(bounds[1]);
        picture.addValue(60 * ((nowSeconds + 30) / 60 - (betterSeconds + 30) / 60));
        picture.binary = png(width, height);
        RouteMateServer.status(root, id, OK).addChild(picture);
    }

    // 204 (key 0 while an incident ahead is announced): a route from the car around the first incident on the
    // route ahead of it ([3] the car's maneuver, [4] its edge in it), the incident's road left out, answered as a
    // new route (64, as 31); 90 when no incident lies ahead or no other way leads to the destination, or for a
    // route this server did not make (or no longer holds: [2] the route's id)
    private void aroundIncident(TxNode root, TxNode cmd, String phone, Vector fixes) {
        Trip trip = trip(phone);
        String road = null;
        int[] from = null;
        if (trip.steps != null && trip.destination != null && parse(RouteMateServer.message(cmd, 2)) == trip.routeId) {
            from = fixes.size() > 0 ? (int[]) fixes.elementAt(0) : ((Step) trip.steps.elementAt(0)).start();
            Vector items = maneuvers(trip.steps, trip.style);
            int maneuver = Math.min(Math.max(0, parse(RouteMateServer.message(cmd, 3))), items.size() - 1);
            int first = ((Maneuver) items.elementAt(maneuver)).first + Math.max(0, parse(RouteMateServer.message(cmd, 4)));
            Vector incidents = server.area.all("incident");
            for (int s = Math.min(first, trip.steps.size() - 1); road == null && s < trip.steps.size(); s++) {
                Step step = (Step) trip.steps.elementAt(s);
                TxNode on = new TxNode();
                addIncidents(on, incidents, step.edge, s + 1);
                for (int i = 0; road == null && i < on.getChildCount(); i++) {
                    int[] p = new int[]{(int) on.getChild(i).getValue(5), (int) on.getChild(i).getValue(6)};
                    double ahead = along(step.edge.a, step.edge.b, p) - along(step.edge.a, step.edge.b, from);
                    if (s > first || (step.forward ? ahead >= 0 : ahead <= 0)) {
                        road = on.getChild(i).getMessage(1);
                    }
                }
            }
        }
        Vector avoid = new Vector();
        for (int i = 0; i < trip.avoid.size(); i++) {
            avoid.addElement(trip.avoid.elementAt(i));
        }
        avoid.addElement(road);
        Vector roads = roads();
        Vector better = road == null ? null : path(roads, from, trip.destination, trip.style, avoid, null);
        if (better == null || sameRoads(path(roads, from, trip.destination, trip.style, trip.avoid, null), better)) {
            RouteMateServer.status(root, 204, NO_BETTER).addMessage("The route is kept.");
            return;
        }
        trip.steps = better;
        trip.avoid = avoid;
        trip.suggestedAvoid = null;
        trip.routeId = nextRouteId++;
        addRoute(RouteMateServer.status(root, 204, OK), trip);
    }

    private static int travelSeconds(Vector steps) {
        int total = 0;
        for (int i = 0; steps != null && i < steps.size(); i++) {
            total += seconds(((Step) steps.elementAt(i)).edge, FASTEST, true);
        }
        return steps == null ? Integer.MAX_VALUE : total;
    }

    private static boolean sameRoads(Vector a, Vector b) {
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            int[] p = ((Step) a.elementAt(i)).end();
            int[] q = ((Step) b.elementAt(i)).end();
            if (p[0] != q[0] || p[1] != q[1]) {
                return false;
            }
        }
        return true;
    }

    // {latS, lonW, latN, lonE} of both routes, at least 300 units across (the client divides by the span / 256)
    private static int[] bounds(Vector a, Vector b) {
        int[] box = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        Vector[] both = new Vector[]{a, b};
        for (int k = 0; k < both.length; k++) {
            for (int i = 0; both[k] != null && i < both[k].size(); i++) {
                Step step = (Step) both[k].elementAt(i);
                int[][] ends = new int[][]{step.start(), step.end()};
                for (int e = 0; e < 2; e++) {
                    box[0] = Math.min(box[0], ends[e][0]);
                    box[1] = Math.min(box[1], ends[e][1]);
                    box[2] = Math.max(box[2], ends[e][0]);
                    box[3] = Math.max(box[3], ends[e][1]);
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            if (box[i + 2] - box[i] < 300) {
                int middle = (box[i + 2] + box[i]) / 2;
                box[i] = middle - 150;
                box[i + 2] = middle + 150;
            }
        }
        return box;
    }

    // a plain picture of the size asked (the map of the detour is a renderer's work, not rebuilt here)
    private static byte[] png(int width, int height) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xE8E4D8));
            g.fillRect(0, 0, width, height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // ---- traffic ----

    // 200: one traffic segment [55] a maneuver of the route from the one asked for, with its delay and incidents
    private void trafficSummary(TxNode root, TxNode cmd, String phone) {
        Trip trip = trip(phone);
        if (trip.steps == null) {
            RouteMateServer.status(root, 200, RouteMateServer.ERROR).addMessage("There is no route.");
            return;
        }
        int from = Math.max(0, parse(RouteMateServer.message(cmd, 1)));
        Vector items = maneuvers(trip.steps, trip.style);
        Vector incidents = server.area.all("incident");
        long now = System.currentTimeMillis();
        int maxDelay = 0;
        int[] delays = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Maneuver m = (Maneuver) items.elementAt(i);
            for (int s = m.first; s <= m.last; s++) {
                Edge edge = ((Step) trip.steps.elementAt(s)).edge;
                delays[i] += seconds(edge, FASTEST, true) - seconds(edge, FASTEST, false);
            }
            maxDelay = Math.max(maxDelay, delays[i]);
        }
        TxNode list = new TxNode();
        list.addValue(0);
        int distance = 0;
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            Maneuver m = (Maneuver) items.elementAt(i);
            if (i < from) {
                distance += m.meters;
                continue;
            }
            int slowest = Integer.MAX_VALUE;
            for (int s = m.first; s <= m.last; s++) {
                slowest = Math.min(slowest, ((Step) trip.steps.elementAt(s)).edge.trafficSpeed);
            }
            TxNode segment = new TxNode();
            segment.addValue(55);
            segment.addValue(i);
            segment.addValue(distance);
            segment.addValue(delays[i]);
            segment.addValue(maxDelay);
            segment.addValue(m.seconds);
            segment.addValue(m.meters);
            segment.addValue(0);
            segment.addValue(now); // the time of the data, in ms as IncidentScreen and TrafficInfoForm show it
            segment.addValue(now);
            segment.addValue(slowest);
            segment.addValue(m.seconds > 0 ? Math.round(m.meters * METERS * 3.6 / m.seconds) : -1);
            segment.addValue(100);
            segment.addValue(0);
            segment.addMessage(m.name);
            segment.addMessage(m.name);
            for (int s = m.first; s <= m.last; s++) {
                addIncidents(segment, incidents, ((Step) trip.steps.elementAt(s)).edge, s + 1);
            }
            count += segment.getChildCount();
            list.addChild(segment);
            distance += m.meters;
        }
        int delay = 0;
        for (int i = from; i < items.size(); i++) {
            delay += delays[i];
        }
        if (count == 0 && delay == 0) {
            // nothing slow and no incident on the rest of the route: the client says "No Traffic Information Available."
            RouteMateServer.status(root, 200, RouteMateServer.ERROR).addMessage("No traffic on the route.");
            return;
        }
        list.addValue(count > 0 ? 1 : 0);
        list.addValue(0);
        RouteMateServer.status(root, 200, OK).addChild(list);
    }

    // the incidents [54] of the data lying on an edge; [7] is the code of the route's edge (its record in the
    // edge store), which TrackSelector and the spoken incidents measure the distance to (RouteCursor.distanceTo)
    // an incident record's flags as the incident detail reads them: 1 road works (type 3), 2 road closed
    static int flags(String[] incident) {
        return Integer.parseInt(incident[4]) > 99 ? 2 : Integer.parseInt(incident[2]) == 3 ? 1 : 0;
    }

    private static void addIncidents(TxNode parent, Vector incidents, Edge edge, int code) {
        for (int i = 0; i < incidents.size(); i++) {
            String[] record = (String[]) incidents.elementAt(i);
            int[] p = new int[]{Integer.parseInt(record[5]), Integer.parseInt(record[6])};
            if (!record[7].equalsIgnoreCase(edge.road.name)) {
                continue;
            }
            double t = along(edge.a, edge.b, p);
            if (distance(p, at(edge.a, edge.b, t)) > 10 || (t == 1 && !(p[0] == edge.b[0] && p[1] == edge.b[1]))) {
                continue;
            }
            TxNode event = new TxNode();
            event.addValue(54);
            event.addValue(Integer.parseInt(record[2]));
            event.addValue(flags(record));
            event.addValue(Integer.parseInt(record[4]));
            event.addValue(Integer.parseInt(record[1])); // the incident's key: TrackSelector tells incidents apart by it
            event.addValue(p[0]);
            event.addValue(p[1]);
            event.addValue(code);
            event.addValue(Integer.parseInt(record[3]));
            event.addMessage(record[8]);
            event.addMessage(record[7]);
            event.addMessage("");
            parent.addChild(event);
        }
    }

    // 201: the incidents on the route from the car's maneuver on
    private void incidentsAhead(TxNode root, TxNode cmd, String phone) {
        Trip trip = trip(phone);
        TxNode list = new TxNode();
        if (trip.steps != null) {
            int from = Math.max(0, parse(RouteMateServer.message(cmd, 1)));
            Vector items = maneuvers(trip.steps, trip.style);
            Vector incidents = server.area.all("incident");
            for (int i = from; i < items.size(); i++) {
                Maneuver m = (Maneuver) items.elementAt(i);
                for (int s = m.first; s <= m.last; s++) {
                    addIncidents(list, incidents, ((Step) trip.steps.elementAt(s)).edge, s + 1);
                }
            }
        }
        list.addValue(list.getChildCount());
        RouteMateServer.status(root, 201, OK).addChild(list);
    }
}
