/*
 * Stand-in for the RouteMate server's data: reads the made-up test-area file shipped beside the
 * server stand-in (test-area.txt). One record a line, fields split by '|', the first field naming
 * the kind of record; blank lines and lines starting with '#' are skipped.
 */
package server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class TestArea {
    private final Vector records = new Vector();

    public TestArea(String fileName) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    records.addElement(split(line));
                }
            }
        } finally {
            in.close();
        }
    }

    // the records of one kind, in file order, each with its kind as field 0
    public Vector all(String kind) {
        Vector found = new Vector();
        for (int i = 0; i < records.size(); i++) {
            String[] record = (String[]) records.elementAt(i);
            if (record[0].equals(kind)) {
                found.addElement(record);
            }
        }
        return found;
    }

    // the first record of one kind, or null
    public String[] first(String kind) {
        Vector found = all(kind);
        return found.size() == 0 ? null : (String[]) found.elementAt(0);
    }

    // a point "lat lon" (DM5) of a record
    static int[] point(String text) {
        String t = text.trim();
        int space = t.indexOf(' ');
        return new int[] {Integer.parseInt(t.substring(0, space).trim()), Integer.parseInt(t.substring(space + 1).trim())};
    }

    // the points of a record's geometry, fields first on
    static int[][] points(String[] record, int first) {
        int[][] points = new int[record.length - first][];
        for (int i = first; i < record.length; i++) {
            points[i - first] = point(record[i]);
        }
        return points;
    }

    static String[] split(String line) {
        Vector parts = new Vector();
        int start = 0;
        int bar;
        while ((bar = line.indexOf('|', start)) >= 0) {
            parts.addElement(line.substring(start, bar).trim());
            start = bar + 1;
        }
        parts.addElement(line.substring(start).trim());
        String[] fields = new String[parts.size()];
        parts.copyInto(fields);
        return fields;
    }
}
