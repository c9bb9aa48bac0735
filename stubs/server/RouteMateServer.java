/*
 * Stand-in for the RouteMate server, which can't be had: a plain Java program on this machine's
 * loopback that answers the RouteMate client's requests. One request a connection on the client's
 * port (the second port of `host:p1:p2:p3`): a little-endian u32 length and a TxNode (format 50),
 * answered the same way. Replies are computed from the request, a users' store kept while the
 * server runs, and the made-up test-area data file (test-area.txt beside this file).
 * Sign-in and billing are not rebuilt: any phone and name is taken, and no voice is ever bought
 * unless a test's own call sets it.
 *
 *   java -cp target/classes server.RouteMateServer [localhost:44003:44002:44001] [stubs/server/test-area.txt]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import unnamed.TxNode;

public final class RouteMateServer implements Runnable {
    static final int OK = 64;
    static final int ERROR = 65;

    final TestArea area;
    // phone -> User
    final Hashtable users = new Hashtable();
    // voice id (Integer) -> Boolean, set only by a test's own call
    final Hashtable boughtVoices = new Hashtable();
    private final Random random = new Random();
    private ServerSocket listener;
    final Places places = new Places(this);
    final Businesses businesses = new Businesses(this);
    final FavoritesSync favorites = new FavoritesSync(this);
    final Routes routes = new Routes(this);
    final Tiles tiles = new Tiles(this);

    static final class User {
        String phone;
        String firstName;
        String lastName;
        String pin;
        String referralCode;
        Hashtable feedback = new Hashtable();
    }

    public RouteMateServer(TestArea area) {
        this.area = area;
        Vector known = area.all("user");
        for (int i = 0; i < known.size(); i++) {
            String[] record = (String[]) known.elementAt(i);
            User user = new User();
            user.phone = record[1];
            user.firstName = record[2];
            user.lastName = record[3];
            user.pin = record[4];
            user.referralCode = record.length > 5 && record[5].length() > 0 ? record[5] : null;
            users.put(user.phone, user);
        }
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "localhost:44003:44002:44001";
        String data = args.length > 1 ? args[1] : "stubs/server/test-area.txt";
        RouteMateServer server = new RouteMateServer(new TestArea(data));
        int port = server.listen(address);
        System.out.println("RouteMate server stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port
                + " (data " + data + ")");
        server.run();
    }

    // binds the loopback port the client connects to (p2 of host:p1:p2:p3) and returns it
    public int listen(String address) throws Exception {
        String[] parts = TestArea.split(address.replace(':', '|'));
        int port = parts.length > 2 ? Integer.parseInt(parts[2]) : 44002;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        return listener.getLocalPort();
    }

    public void close() {
        try {
            listener.close();
        } catch (Exception e) {
        }
    }

    public void run() {
        while (!listener.isClosed()) {
            Socket socket = null;
            try {
                socket = listener.accept();
                serve(socket);
            } catch (Exception e) {
                if (!listener.isClosed()) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[4];
        data.readFully(header);
        int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16 | (header[3] & 0xFF) << 24;
        byte[] body = new byte[length];
        data.readFully(body);
        TxNode reply = answer(TxNode.parse(body, 0));
        byte[] out = TxNode.serialize(reply);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int n = out.length;
        for (int i = 0; i < 4; i++) {
            frame.write(n & 0xFF);
            n >>= 8;
        }
        frame.write(out);
        OutputStream os = socket.getOutputStream();
        os.write(frame.toByteArray());
        os.flush();
    }

    // the reply to one request
    public synchronized TxNode answer(TxNode request) {
        TxNode root = new TxNode();
        if (request == null || request.getChildCount() == 0) {
            // the keep-alive ping {-123789} and the handshake {110496, t}: any frame will do
            return root;
        }
        TxNode cmd = request.getChild(0);
        int id = (int) cmd.getValue(0);
        String phone = identity(cmd);
        System.out.println("request " + id + " from " + (phone.length() == 0 ? "(not logged in)" : phone));
        switch (id) {
            case 501:
                checkAccount(root, user(phone, cmd));
                break;
            case 1:
                logIn(root, cmd);
                break;
            case 414:
                startupInfo(root, phone);
                break;
            case 22:
                nearbyCities(root, cmd);
                break;
            case 2:
                referralCode(root, user(phone, cmd), cmd);
                break;
            case 3:
                feedback(root, user(phone, cmd), cmd);
                break;
            case 111:
                pin(root, user(phone, cmd));
                break;
            case 416:
                voicePurchases(root);
                break;
            default:
                if (!places.answer(root, id, cmd, phone) && !businesses.answer(root, id, cmd, phone)
                        && !favorites.answer(root, id, cmd, phone) && !routes.answer(root, id, request, phone)
                        && !tiles.answer(root, id, cmd, phone)) {
                    status(root, id, ERROR).addMessage("This test server does not answer request " + id + ".");
                }
        }
        return root;
    }

    // the status entry [0, cmd, status] that every handler looks for, first in the reply
    static TxNode status(TxNode root, int cmd, int status) {
        TxNode entry = new TxNode();
        entry.addValue(0);
        entry.addValue(cmd);
        entry.addValue(status);
        root.addChild(entry);
        return entry;
    }

    // the phone of the client-info node [86] (phone, PIN, user id)
    static String identity(TxNode cmd) {
        TxNode info = child(cmd, 86);
        return info == null || info.getMessageCount() == 0 || info.getMessage(0) == null ? "" : info.getMessage(0);
    }

    static TxNode child(TxNode node, int code) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TxNode child = node.getChild(i);
            if (child != null && child.getValueCount() > 0 && child.getValue(0) == code) {
                return child;
            }
        }
        return null;
    }

    static String message(TxNode node, int index) {
        return index < node.getMessageCount() && node.getMessage(index) != null ? node.getMessage(index) : "";
    }

    // the user of a request; a name edited on the phone comes in the client-info node [87]
    User user(String phone, TxNode cmd) {
        User user = (User) users.get(phone);
        TxNode credential = child(cmd, 86);
        if (user == null && credential != null && message(credential, 2).equals("user" + phone)) {
            // a credential this server gave before it was restarted: the account is taken back into the store
            user = new User();
            user.phone = phone;
            user.pin = message(credential, 1);
            users.put(phone, user);
        }
        TxNode info = child(cmd, 87);
        if (user != null && info != null && "1".equals(message(info, 15))) {
            user.firstName = message(info, 16);
            user.lastName = message(info, 17);
        }
        return user;
    }

    // 501: the phone number of the account. A socket carries no number from the network, so only an account
    // this server knows (by the credential of the request's [86]) is answered with its number; else it is left
    // for the user to type on the login form
    private void checkAccount(TxNode root, User user) {
        TxNode body = new TxNode();
        body.addMessage(user != null ? user.phone : "");
        status(root, 501, OK).addChild(body);
    }

    // 1: sign-in stand-in: any phone and name is taken and kept; the credential [37] is what the client keeps as logged in
    private void logIn(TxNode root, TxNode cmd) {
        String phone = message(cmd, 0);
        User user = (User) users.get(phone);
        if (user == null) {
            user = new User();
            user.phone = phone;
            user.pin = "" + (1000 + random.nextInt(9000));
            users.put(phone, user);
        }
        user.firstName = message(cmd, 2);
        user.lastName = message(cmd, 3);
        status(root, 1, OK);
        root.addChild(credential(user));
        NavigationRules.addTo(root, area);
        ClientConfig.addTo(root, area);
    }

    // [37]: child0 msgs (user id, PIN), binary the entitlement
    static TxNode credential(User user) {
        TxNode field = new TxNode();
        field.addValue(37);
        TxNode key = new TxNode();
        key.addMessage("user" + user.phone);
        key.addMessage(user.pin);
        key.binary = ("routemate:" + user.phone).getBytes();
        field.addChild(key);
        return field;
    }

    // 414: the release from the data (the client compares its version with its own),
    // the addresses shared with the user, and the attributions
    private void startupInfo(TxNode root, String phone) {
        TxNode entry = status(root, 414, OK);
        String[] release = area.first("release");
        if (release != null) {
            TxNode upgrade = new TxNode();
            upgrade.addValue(113);
            TxNode info = new TxNode();
            info.addMessage(release.length > 3 ? release[3] : "0");
            info.addMessage("");
            info.addMessage(release[1]);
            info.addMessage(release[2]);
            upgrade.addChild(info);
            entry.addChild(upgrade);
        }
        TxNode shared = new TxNode();
        shared.addValue(114);
        shared.addValue(favorites.sharedCount(phone));
        entry.addChild(shared);
        Vector attributions = area.all("attribution");
        if (attributions.size() > 0) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < attributions.size(); i++) {
                text.append(i > 0 ? " " : "").append(((String[]) attributions.elementAt(i))[1]);
            }
            TxNode field = new TxNode();
            field.addValue(211);
            field.addMessage(text.toString());
            entry.addChild(field);
        }
    }

    // 22: the cities within the data's radius of the position sent; msgs = the circle they cover,
    // binary = per city 2 bytes state, 5 bytes ZIP, lat and lon as int32 LE, a length byte and the name
    private void nearbyCities(TxNode root, TxNode cmd) {
        int lat = Integer.parseInt(message(cmd, 0));
        int lon = Integer.parseInt(message(cmd, 1));
        String[] circle = area.first("cityradius");
        int radius = circle == null ? 50000 : Integer.parseInt(circle[1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Vector cities = area.all("city");
        for (int i = 0; i < cities.size(); i++) {
            String[] city = (String[]) cities.elementAt(i);
            int cityLat = Integer.parseInt(city[4]);
            int cityLon = Integer.parseInt(city[5]);
            if (Math.hypot(cityLat - lat, cityLon - lon) <= radius) {
                out.write(city[2].getBytes(), 0, 2);
                out.write((city[3] + "     ").getBytes(), 0, 5);
                writeIntLE(out, cityLat);
                writeIntLE(out, cityLon);
                byte[] name = city[1].getBytes();
                out.write(name.length);
                out.write(name, 0, name.length);
            }
        }
        TxNode entry = status(root, 22, OK);
        entry.addMessage("" + lat);
        entry.addMessage("" + lon);
        entry.addMessage("" + radius);
        entry.binary = out.toByteArray();
    }

    static void writeIntLE(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value & 0xFF);
            value >>= 8;
        }
    }

    // 2: a referral code, kept once per user
    private void referralCode(TxNode root, User user, TxNode cmd) {
        String code = message(cmd, 0);
        if (user == null) {
            status(root, 2, ERROR).addMessage("Please log in first.");
        } else if (user.referralCode != null) {
            status(root, 2, ERROR).addMessage("A referral code was already submitted.");
        } else if (code.equals(user.phone)) {
            status(root, 2, ERROR).addMessage("Your own number can't be your referral code.");
        } else {
            user.referralCode = code;
            status(root, 2, OK);
        }
    }

    // 3: feedback answers, msgs = the category ids, then one answer each
    private void feedback(TxNode root, User user, TxNode cmd) {
        if (user == null) {
            status(root, 3, ERROR).addMessage("Please log in first.");
            return;
        }
        int count = cmd.getMessageCount() / 2;
        for (int i = 0; i < count; i++) {
            user.feedback.put(message(cmd, i), message(cmd, count + i));
        }
        status(root, 3, OK);
    }

    // 111: the user's PIN, sent again as the credential [37]
    private void pin(TxNode root, User user) {
        if (user == null) {
            status(root, 111, ERROR).addMessage("Please log in first.");
            return;
        }
        status(root, 111, OK);
        root.addChild(credential(user));
    }

    // 416: billing stand-in: the voices with what is bought (nothing, unless a test set it)
    private void voicePurchases(TxNode root) {
        status(root, 416, OK).addChild(ClientConfig.voicePurchases(area, boughtVoices));
    }

    // for a test's own call only: marks a voice as bought
    public void setVoiceBought(int voiceId, boolean bought) {
        boughtVoices.put(new Integer(voiceId), new Boolean(bought));
    }
}
