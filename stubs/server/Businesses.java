/*
 * Stand-in for the RouteMate server: business search (407) and the ratings and reviews of businesses (406, 408, 409, 410), computed from the test-area data.
 * The ratings are the data's `rating` records plus what users rate while the server runs (one rating a user and business;
 * a rating sent from the phone has no review text). Stars are kept in tenths, as the client sends and shows them.
 */
package server;

import java.util.Date;
import java.util.Vector;

import unnamed.TxNode;

final class Businesses {
    private static final int ALL_CATEGORIES = 50000;
    private static final int NO_MATCH = 74;

    private final RouteMateServer server;
    // Rating, in the order they were given
    private final Vector ratings = new Vector();
    private boolean loaded;

    static final class Rating {
        int id;
        long business;
        String phone;
        int stars; // tenths
        String title;
        String text;
        String time;
    }

    Businesses(RouteMateServer server) {
        this.server = server;
    }

    // the data's ratings, read at the first request (the server's data is not yet set when this part is made)
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Vector known = server.area.all("rating");
        for (int i = 0; i < known.size(); i++) {
            String[] r = (String[]) known.elementAt(i);
            Rating rating = new Rating();
            rating.id = ratings.size() + 1;
            rating.business = Long.parseLong(r[1]);
            rating.phone = r[2];
            rating.stars = Integer.parseInt(r[3]) * 10;
            rating.title = r.length > 4 ? r[4] : "";
            rating.text = r.length > 5 ? r[5] : "";
            rating.time = "";
            ratings.addElement(rating);
        }
    }

    // answers request id into root; false when this part of the server does not take it
    boolean answer(TxNode root, int id, TxNode cmd, String phone) {
        load();
        switch (id) {
            case 407:
                search(root, cmd, phone);
                return true;
            case 406:
                summary(root, cmd, phone);
                return true;
            case 408:
                reviewList(root, cmd);
                return true;
            case 409:
                review(root, cmd);
                return true;
            case 410:
                rate(root, cmd, phone);
                return true;
            default:
                return false;
        }
    }

    // 407: msgs [keyword, category id, radius, route index, count, offset, pages a block, popular flag,
    // sort (0 popularity, 1 distance, 2 rating)], child0 the centre (an Address node).
    // Reply [0,407,64] with child [197, 64, hits after this block, radius] holding the places (196), or status 74
    private void search(TxNode root, TxNode cmd, String phone) {
        String keyword = RouteMateServer.message(cmd, 0).trim().toLowerCase();
        int category = number(RouteMateServer.message(cmd, 1), -1);
        int radius = number(RouteMateServer.message(cmd, 2), 7230);
        int count = number(RouteMateServer.message(cmd, 4), 21);
        int offset = number(RouteMateServer.message(cmd, 5), 0);
        int pages = number(RouteMateServer.message(cmd, 6), 3);
        boolean popular = RouteMateServer.message(cmd, 7).equals("1");
        int sort = number(RouteMateServer.message(cmd, 8), 1);
        int[] centre = centre(cmd.getChildCount() > 0 ? cmd.getChild(0) : null);

        Vector hits = new Vector();
        Vector businesses = server.area.all("business");
        for (int i = 0; i < businesses.size(); i++) {
            String[] b = (String[]) businesses.elementAt(i);
            if (keyword.length() > 0 && b[2].toLowerCase().indexOf(keyword) < 0 && b[3].toLowerCase().indexOf(keyword) < 0) {
                continue;
            }
            if (category != -1 && !inCategory(Integer.parseInt(b[4]), category)) {
                continue;
            }
            int distance = distance(centre, Integer.parseInt(b[7]), Integer.parseInt(b[8]));
            if (distance > radius) {
                continue;
            }
            insert(hits, new Object[] {b, new Integer(distance)}, sort);
        }
        // the results list steps its next offset by the block less one place a page (the top place of each
        // page), the Most Popular list by the whole block
        int block = popular || sort == 0 ? count : Math.max(1, count - pages);
        if (offset >= hits.size()) {
            RouteMateServer.status(root, 407, NO_MATCH).addMessage("No matches found.");
            return;
        }
        int end = Math.min(hits.size(), offset + block);
        TxNode found = new TxNode();
        found.addValue(197);
        found.addValue(RouteMateServer.OK);
        found.addValue(hits.size() - end);
        found.addValue(radius);
        for (int i = offset; i < end; i++) {
            Object[] hit = (Object[]) hits.elementAt(i);
            found.addChild(place((String[]) hit[0], ((Integer) hit[1]).intValue(), phone));
        }
        RouteMateServer.status(root, 407, RouteMateServer.OK).addChild(found);
    }

    // keeps hits ordered by the sort asked for; ties by distance
    private void insert(Vector hits, Object[] hit, int sort) {
        int at = hits.size();
        while (at > 0 && before(hit, (Object[]) hits.elementAt(at - 1), sort)) {
            at--;
        }
        hits.insertElementAt(hit, at);
    }

    private boolean before(Object[] a, Object[] b, int sort) {
        long idA = Long.parseLong(((String[]) a[0])[1]);
        long idB = Long.parseLong(((String[]) b[0])[1]);
        if (sort == 0 && points(idA) != points(idB)) {
            return points(idA) > points(idB);
        }
        if ((sort == 0 || sort == 2) && average(idA) != average(idB)) {
            return average(idA) > average(idB);
        }
        return ((Integer) a[1]).intValue() < ((Integer) b[1]).intValue();
    }

    // a business's category is asked for by its own id, by a parent's, by 50000 (all) or by a "Most Popular" entry (its parent's)
    private boolean inCategory(int own, int asked) {
        if (asked == ALL_CATEGORIES) {
            return true;
        }
        Vector ownPaths = paths(own, false);
        Vector askedPaths = paths(asked, true);
        for (int i = 0; i < askedPaths.size(); i++) {
            String scope = (String) askedPaths.elementAt(i);
            if (scope.length() == 0) {
                return true;
            }
            for (int j = 0; j < ownPaths.size(); j++) {
                String path = (String) ownPaths.elementAt(j);
                if (path.equals(scope) || path.startsWith(scope + ">")) {
                    return true;
                }
            }
        }
        return false;
    }

    // the title paths of a category id; a "Most Popular" entry stands for its parent when popular is set
    private Vector paths(int id, boolean popular) {
        Vector found = new Vector();
        Vector cats = server.area.all("category");
        for (int i = 0; i < cats.size(); i++) {
            String[] c = (String[]) cats.elementAt(i);
            if (Integer.parseInt(c[1]) != id) {
                continue;
            }
            String path = c[2];
            if (path.equals("Most Popular") || path.endsWith(">Most Popular")) {
                if (!popular) {
                    continue;
                }
                path = path.length() == "Most Popular".length() ? "" : path.substring(0, path.length() - ">Most Popular".length());
            }
            found.addElement(path);
        }
        return found;
    }

    // the search centre: the position sent, else the city or street of the address sent; null when none
    private int[] centre(TxNode node) {
        if (node == null) {
            return null;
        }
        if (node.getValueCount() > 2 && (node.getValue(1) != 0 || node.getValue(2) != 0)) {
            return new int[] {(int) node.getValue(1), (int) node.getValue(2)};
        }
        String city = RouteMateServer.message(node, 2);
        Vector cities = server.area.all("city");
        for (int i = 0; i < cities.size(); i++) {
            String[] c = (String[]) cities.elementAt(i);
            if (c[1].equalsIgnoreCase(city)) {
                return new int[] {Integer.parseInt(c[4]), Integer.parseInt(c[5])};
            }
        }
        return null;
    }

    // in coordinate units (DM5), east-west scaled by the latitude; -1 when there is no centre
    static int distance(int[] centre, int lat, int lon) {
        return centre == null ? -1 : (int) Math.round(Routes.distance(centre, new int[] {lat, lon}));
    }

    // 196: values [196, average (tenths), rating enabled, rated by this user, 0, reviews, popularity (tenths)],
    // child0 the store 30: values [30, id, distance, open, 0], msgs [name, brand, phone, "", hours, "", ""], child0 its address
    private TxNode place(String[] b, int distance, String phone) {
        long id = Long.parseLong(b[1]);
        TxNode poi = new TxNode();
        poi.addValue(196);
        poi.addValue(average(id));
        poi.addValue(1);
        poi.addValue(ratingOf(id, phone) != null ? 1 : 0);
        poi.addValue(0);
        poi.addValue(reviews(id).size());
        poi.addValue(points(id));
        TxNode store = new TxNode();
        store.addValue(30);
        store.addValue(id);
        store.addValue(distance);
        store.addValue(b[6].indexOf("24") >= 0 ? 1 : 0);
        store.addValue(0);
        store.addMessage(b[2]);
        store.addMessage(b[3]);
        store.addMessage(b[5]);
        store.addMessage("");
        store.addMessage(b[6]);
        store.addMessage("");
        store.addMessage("");
        store.addChild(address(b));
        poi.addChild(store);
        return poi;
    }

    // the Address node of a business: values [3, lat, lon, 1], msgs [label, street, city, state, ZIP, name, displayName, "", "", id]
    private TxNode address(String[] b) {
        int lat = Integer.parseInt(b[7]);
        int lon = Integer.parseInt(b[8]);
        String[] street = null;
        int best = Integer.MAX_VALUE;
        Vector streets = server.area.all("street");
        for (int i = 0; i < streets.size(); i++) {
            String[] s = (String[]) streets.elementAt(i);
            if (!s[1].equalsIgnoreCase(b[10])) {
                continue;
            }
            String[] first = TestArea.split(s[7].replace(' ', '|'));
            int d = distance(new int[] {Integer.parseInt(first[0]), Integer.parseInt(first[1])}, lat, lon);
            if (d < best) {
                best = d;
                street = s;
            }
        }
        String line = b[9] + " " + b[10];
        TxNode node = new TxNode();
        node.addValue(3);
        node.addValue(lat);
        node.addValue(lon);
        node.addValue(1);
        node.addMessage(line);
        node.addMessage(line);
        node.addMessage(street != null ? street[2] : "");
        node.addMessage(street != null ? street[3] : "");
        node.addMessage(street != null ? street[4] : "");
        node.addMessage(b[2]);
        node.addMessage(b[3]);
        node.addMessage("");
        node.addMessage("");
        node.addMessage("biz" + b[1]);
        return node;
    }

    private String[] business(long id) {
        Vector businesses = server.area.all("business");
        for (int i = 0; i < businesses.size(); i++) {
            String[] b = (String[]) businesses.elementAt(i);
            if (Long.parseLong(b[1]) == id) {
                return b;
            }
        }
        return null;
    }

    private Vector ratingsOf(long business) {
        Vector found = new Vector();
        for (int i = 0; i < ratings.size(); i++) {
            Rating r = (Rating) ratings.elementAt(i);
            if (r.business == business) {
                found.addElement(r);
            }
        }
        return found;
    }

    private Rating ratingOf(long business, String phone) {
        Vector found = ratingsOf(business);
        for (int i = 0; i < found.size(); i++) {
            Rating r = (Rating) found.elementAt(i);
            if (r.phone.equals(phone)) {
                return r;
            }
        }
        return null;
    }

    // the ratings with a review text, newest first
    private Vector reviews(long business) {
        Vector found = new Vector();
        Vector all = ratingsOf(business);
        for (int i = all.size() - 1; i >= 0; i--) {
            Rating r = (Rating) all.elementAt(i);
            if (r.text.length() > 0 || r.title.length() > 0) {
                found.addElement(r);
            }
        }
        return found;
    }

    // the average in tenths of a star, 0 when not rated
    private int average(long business) {
        Vector all = ratingsOf(business);
        if (all.size() == 0) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < all.size(); i++) {
            sum += ((Rating) all.elementAt(i)).stars;
        }
        return (sum + all.size() / 2) / all.size();
    }

    // popularity, in tenths of a point: a point for each rating of 4 stars or more
    private int points(long business) {
        Vector all = ratingsOf(business);
        int high = 0;
        for (int i = 0; i < all.size(); i++) {
            if (((Rating) all.elementAt(i)).stars >= 40) {
                high++;
            }
        }
        return high * 10;
    }

    private String reviewer(String phone) {
        RouteMateServer.User user = (RouteMateServer.User) server.users.get(phone);
        if (user == null || user.firstName == null || user.firstName.length() == 0) {
            return "A RouteMate user";
        }
        return user.firstName + (user.lastName != null && user.lastName.length() > 0 ? " " + user.lastName.charAt(0) + "." : "");
    }

    // 406 [business id]: [0,406,64] child0 192: values [192, id, this user's stars, average, ratings, reviews, 0],
    // msgs [the newest review's text, the category, price ("": none known)]
    private void summary(TxNode root, TxNode cmd, String phone) {
        long id = number(RouteMateServer.message(cmd, 0), -1);
        String[] b = business(id);
        if (b == null) {
            RouteMateServer.status(root, 406, RouteMateServer.ERROR).addMessage("This place is not known.");
            return;
        }
        Rating mine = ratingOf(id, phone);
        Vector reviews = reviews(id);
        TxNode node = new TxNode();
        node.addValue(192);
        node.addValue(id);
        node.addValue(mine != null ? mine.stars : 0);
        node.addValue(average(id));
        node.addValue(ratingsOf(id).size());
        node.addValue(reviews.size());
        node.addValue(0);
        node.addMessage(reviews.size() > 0 ? reviewText((Rating) reviews.elementAt(0)) : "");
        node.addMessage(categoryTitle(Integer.parseInt(b[4])));
        node.addMessage("");
        RouteMateServer.status(root, 406, RouteMateServer.OK).addChild(node);
    }

    private static String reviewText(Rating r) {
        if (r.title.length() == 0) {
            return r.text;
        }
        return r.text.length() == 0 ? r.title : r.title + ": " + r.text;
    }

    private String categoryTitle(int id) {
        Vector found = paths(id, false);
        if (found.size() == 0) {
            return "";
        }
        String path = (String) found.elementAt(0);
        return path.substring(path.lastIndexOf('>') + 1);
    }

    // 408 [business id, from, to]: children 191 [191, review id, 0] msgs [stars and reviewer, title], reviews from..to-1
    private void reviewList(TxNode root, TxNode cmd) {
        long id = number(RouteMateServer.message(cmd, 0), -1);
        int from = number(RouteMateServer.message(cmd, 1), 0);
        int to = number(RouteMateServer.message(cmd, 2), from + 10);
        Vector reviews = reviews(id);
        TxNode entry = RouteMateServer.status(root, 408, RouteMateServer.OK);
        for (int i = Math.max(0, from); i < to && i < reviews.size(); i++) {
            Rating r = (Rating) reviews.elementAt(i);
            TxNode header = new TxNode();
            header.addValue(191);
            header.addValue(r.id);
            header.addValue(0);
            header.addMessage(r.title.length() > 0 ? r.title : r.text);
            header.addMessage(stars(r.stars) + " - " + reviewer(r.phone));
            entry.addChild(header);
        }
    }

    private static String stars(int tenths) {
        int whole = tenths / 10;
        return whole + (tenths % 10 >= 5 ? ".5" : "") + (whole == 1 && tenths % 10 < 5 ? " Star" : " Stars");
    }

    // 409 [business id, review id]: child0 193: values [193, business id, review id, 0, stars], msgs [reviewer, time, text]
    private void review(TxNode root, TxNode cmd) {
        long id = number(RouteMateServer.message(cmd, 0), -1);
        long reviewId = number(RouteMateServer.message(cmd, 1), -1);
        Vector reviews = reviews(id);
        for (int i = 0; i < reviews.size(); i++) {
            Rating r = (Rating) reviews.elementAt(i);
            if (r.id == reviewId) {
                TxNode node = new TxNode();
                node.addValue(193);
                node.addValue(id);
                node.addValue(r.id);
                node.addValue(0);
                node.addValue(r.stars);
                node.addMessage(reviewer(r.phone));
                node.addMessage(r.time);
                node.addMessage(reviewText(r));
                RouteMateServer.status(root, 409, RouteMateServer.OK).addChild(node);
                return;
            }
        }
        RouteMateServer.status(root, 409, RouteMateServer.ERROR).addMessage("This review is not known.");
    }

    // 410 [business id, stars in tenths]: the user's rating is kept (a second one replaces it);
    // [0,410,64] child0 values [the new average, the number of ratings]
    private void rate(TxNode root, TxNode cmd, String phone) {
        long id = number(RouteMateServer.message(cmd, 0), -1);
        int stars = number(RouteMateServer.message(cmd, 1), 0);
        if (phone.length() == 0 || server.user(phone, cmd) == null) {
            RouteMateServer.status(root, 410, RouteMateServer.ERROR).addMessage("Please log in first.");
            return;
        }
        if (business(id) == null || stars < 10 || stars > 50) {
            RouteMateServer.status(root, 410, RouteMateServer.ERROR).addMessage("A rating is 1 to 5 stars of a known place.");
            return;
        }
        Rating rating = ratingOf(id, phone);
        if (rating == null) {
            rating = new Rating();
            rating.id = ratings.size() + 1;
            rating.business = id;
            rating.phone = phone;
            rating.title = "";
            rating.text = "";
            ratings.addElement(rating);
        }
        rating.stars = stars;
        rating.time = new Date().toString();
        TxNode node = new TxNode();
        node.addValue(average(id));
        node.addValue(ratingsOf(id).size());
        RouteMateServer.status(root, 410, RouteMateServer.OK).addChild(node);
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
