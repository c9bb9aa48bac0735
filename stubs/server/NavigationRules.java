/*
 * Stand-in for the RouteMate server: the navigation rules (field 46) and traffic rules (field 56)
 * it pushes to the client, built from the test-area data.
 *
 * Field 46 (read by AbstractServerRequest.parseResponseFields): values [46, r0..r17], msg0 = version,
 * child0 values [0, r18..r41] (rN = ProfileHolder.idList[N], from the "rule" records; rules 12-17 and
 * 22-27 travel as bytes), then the lists [26 ...], [16 ...], [57 ...] ("rulelist" records) and
 * [20] whose binary is the 8 x N gain table, each column 8 int16 little-endian ("ruletable" records).
 * Field 56 (RecordCache.saveTrafficRuleName): values [56], msg0 = name, child0 = the traffic rule values.
 */
package server;

import java.util.Vector;

import unnamed.TxNode;

public final class NavigationRules {
    private static final int RULE_COUNT = 42;

    // adds the rules fields to the reply root
    public static void addTo(TxNode root, TestArea area) {
        String[] version = area.first("rulesversion");
        if (version != null) {
            root.addChild(rulesField(version[1], area));
        }
        String[] traffic = area.first("trafficrule");
        if (traffic != null) {
            root.addChild(trafficField(traffic));
        }
    }

    private static TxNode rulesField(String version, TestArea area) {
        long[] rules = new long[RULE_COUNT];
        Vector records = area.all("rule");
        for (int i = 0; i < records.size(); i++) {
            String[] record = (String[]) records.elementAt(i);
            rules[Integer.parseInt(record[1])] = Long.parseLong(record[2]);
        }
        TxNode field = new TxNode();
        field.addValue(46);
        field.addMessage(version);
        for (int i = 0; i < 18; i++) {
            field.addValue(rules[i]);
        }
        TxNode more = new TxNode();
        more.addValue(0);
        for (int i = 18; i < RULE_COUNT; i++) {
            more.addValue(rules[i]);
        }
        field.addChild(more);

        Vector lists = area.all("rulelist");
        for (int i = 0; i < lists.size(); i++) {
            String[] record = (String[]) lists.elementAt(i);
            TxNode list = new TxNode();
            for (int j = 1; j < record.length; j++) {
                list.addValue(Long.parseLong(record[j]));
            }
            field.addChild(list);
        }

        Vector rows = area.all("ruletable");
        if (rows.size() > 0) {
            int columns = ((String[]) rows.elementAt(0)).length - 2;
            byte[] table = new byte[columns * 16];
            for (int i = 0; i < rows.size(); i++) {
                String[] record = (String[]) rows.elementAt(i);
                int row = Integer.parseInt(record[1]);
                for (int col = 0; col < columns; col++) {
                    int gain = Integer.parseInt(record[col + 2]);
                    table[col * 16 + row * 2] = (byte) gain;
                    table[col * 16 + row * 2 + 1] = (byte) (gain >> 8);
                }
            }
            TxNode gains = new TxNode();
            gains.addValue(20);
            gains.binary = table;
            field.addChild(gains);
        }
        return field;
    }

    private static TxNode trafficField(String[] record) {
        TxNode field = new TxNode();
        field.addValue(56);
        field.addMessage(record[1]);
        TxNode values = new TxNode();
        for (int i = 2; i < record.length; i++) {
            values.addValue(Long.parseLong(record[i]));
        }
        field.addChild(values);
        return field;
    }
}
