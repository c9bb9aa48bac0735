/*
 * Stand-in for the RouteMate server: the configuration it pushes to the client after login
 * (preferences, Drive To list, search categories, feedback categories, airports, brand names,
 * voice clips, audio format), built from the test-area data, and the voice list of the
 * "check for voice purchases" reply (416). The record kinds it reads are described in
 * test-area.txt (its part "client config pushed after login"). A voice label is "name@1" when the
 * voice may be used (free or bought) and "name@0" when it must first be bought; the client greys
 * out and refuses the latter.
 */
package server;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.TxNode;

public final class ClientConfig {
    private static final byte[] AMR_HEADER = {'#', '!', 'A', 'M', 'R', '\n'};
    private static final byte AMR_NO_DATA = 0x7C; // AMR-NB frame header: type 15 (no data), quality 1
    private static final int SILENT_FRAMES = 5;   // 20 ms each

    // adds the config fields read by the client after login to the reply root
    public static void addTo(TxNode root, TestArea area) {
        root.addChild(preferences(area));
        root.addChild(driveToList(area));
        root.addChild(categoryTree(area));
        root.addChild(feedbackCategories(area));
        root.addChild(airports(area));
        root.addChild(brandNames(area));
        root.addChild(audioClips(area));
        String[] format = area.first("audioformat");
        if (format != null) {
            TxNode field = field(161, null);
            field.addMessage(format[1]);
            root.addChild(field);
        }
    }

    // the payload of the 416 reply entry: one group holding the voice preference (prefId 4);
    // bought maps a voice id (Integer) to Boolean.TRUE for the paid voices the user has bought
    public static TxNode voicePurchases(TestArea area, Hashtable bought) {
        TxNode group = new TxNode();
        group.addValue(101);
        group.addChild(voicePref(area, bought));
        return group;
    }

    // 101: children [prefId, code...] with messages [row name, label...]
    static TxNode preferences(TestArea area) {
        TxNode field = field(101, version(area, 101));
        Vector prefs = area.all("pref");
        for (int i = 0; i < prefs.size(); i++) {
            String[] r = (String[]) prefs.elementAt(i);
            int prefId = Integer.parseInt(r[1]);
            if (prefId == 4) {
                field.addChild(voicePref(area, null));
                continue;
            }
            TxNode pref = new TxNode();
            pref.addValue(prefId);
            pref.addMessage(r[2]);
            for (int j = 3; j < r.length; j++) {
                int eq = r[j].indexOf('=');
                pref.addValue(Long.parseLong(r[j].substring(0, eq)));
                pref.addMessage(r[j].substring(eq + 1));
            }
            field.addChild(pref);
        }
        return field;
    }

    static TxNode voicePref(TestArea area, Hashtable bought) {
        TxNode pref = new TxNode();
        pref.addValue(4);
        String[] row = null;
        Vector prefs = area.all("pref");
        for (int i = 0; i < prefs.size() && row == null; i++) {
            String[] r = (String[]) prefs.elementAt(i);
            if (r[1].equals("4")) {
                row = r;
            }
        }
        pref.addMessage(row != null ? row[2] : "Voice");
        Vector voices = area.all("voice");
        for (int i = 0; i < voices.size(); i++) {
            String[] v = (String[]) voices.elementAt(i);
            Integer id = Integer.valueOf(v[1]);
            boolean usable = v[3].equals("1") || (bought != null && Boolean.TRUE.equals(bought.get(id)));
            pref.addValue(id.intValue());
            pref.addMessage(v[2] + (usable ? "@1" : "@0"));
        }
        return pref;
    }

    // 102: msg0 version; child0 values[i] = menu id, messages[i] = label
    static TxNode driveToList(TestArea area) {
        TxNode field = field(102, version(area, 102));
        TxNode list = new TxNode();
        Vector items = area.all("driveto");
        for (int i = 0; i < items.size(); i++) {
            String[] r = (String[]) items.elementAt(i);
            list.addValue(Long.parseLong(r[1]));
            list.addMessage(r[2]);
        }
        field.addChild(list);
        return field;
    }

    // 31: msg0 version; child0 the tree, each node [0, id] with msg0 title and its sub-categories as children
    static TxNode categoryTree(TestArea area) {
        TxNode field = field(31, version(area, 31));
        TxNode root = category(0, "Directory");
        Vector cats = area.all("category");
        for (int i = 0; i < cats.size(); i++) {
            String[] r = (String[]) cats.elementAt(i);
            TxNode parent = root;
            String path = r[2];
            int gt;
            while ((gt = path.indexOf('>')) >= 0) {
                String title = path.substring(0, gt);
                path = path.substring(gt + 1);
                for (int j = 0; j < parent.getChildCount(); j++) {
                    if (parent.getChild(j).getMessage(0).equals(title)) {
                        parent = parent.getChild(j);
                        break;
                    }
                }
            }
            parent.addChild(category(Long.parseLong(r[1]), path));
        }
        field.addChild(root);
        return field;
    }

    private static TxNode category(long id, String title) {
        TxNode node = new TxNode();
        node.addValue(0);
        node.addValue(id);
        node.addMessage(title);
        return node;
    }

    // 150: msg0 version; children [category id] with messages [title, option...]
    static TxNode feedbackCategories(TestArea area) {
        TxNode field = field(150, version(area, 150));
        Vector rows = area.all("feedback");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.elementAt(i);
            TxNode group = new TxNode();
            group.addValue(Long.parseLong(r[1]));
            for (int j = 2; j < r.length; j++) {
                group.addMessage(r[j]);
            }
            field.addChild(group);
        }
        return field;
    }

    // 151: msg0 version; children with messages [code, name]
    static TxNode airports(TestArea area) {
        TxNode field = field(151, version(area, 151));
        Vector rows = area.all("airport");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.elementAt(i);
            TxNode airport = new TxNode();
            airport.addMessage(r[1]);
            airport.addMessage(r[2]);
            field.addChild(airport);
        }
        return field;
    }

    // 216: msg0 version; children with msg0 a brand name
    static TxNode brandNames(TestArea area) {
        TxNode field = field(216, version(area, 216));
        Vector rows = area.all("brand");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.elementAt(i);
            TxNode brand = new TxNode();
            brand.addMessage(r[1]);
            field.addChild(brand);
        }
        return field;
    }

    // 33: children [0, clip id] with the clip as binary; all clips are the same silent AMR
    static TxNode audioClips(TestArea area) {
        TxNode field = field(33, null);
        byte[] clip = silentAmr();
        Vector ranges = area.all("clips");
        for (int i = 0; i < ranges.size(); i++) {
            String[] r = (String[]) ranges.elementAt(i);
            int last = Integer.parseInt(r[2]);
            for (int id = Integer.parseInt(r[1]); id <= last; id++) {
                TxNode item = new TxNode();
                item.addValue(0);
                item.addValue(id);
                item.binary = clip;
                field.addChild(item);
            }
        }
        return field;
    }

    static byte[] silentAmr() {
        byte[] clip = new byte[AMR_HEADER.length + SILENT_FRAMES];
        System.arraycopy(AMR_HEADER, 0, clip, 0, AMR_HEADER.length);
        for (int i = AMR_HEADER.length; i < clip.length; i++) {
            clip[i] = AMR_NO_DATA;
        }
        return clip;
    }

    private static TxNode field(int code, String version) {
        TxNode field = new TxNode();
        field.addValue(code);
        if (version != null) {
            field.addMessage(version);
        }
        return field;
    }

    private static String version(TestArea area, int code) {
        Vector rows = area.all("configversion");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.elementAt(i);
            if (r[1].equals(String.valueOf(code))) {
                return r[2];
            }
        }
        return "1";
    }
}
