package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Text for distances, speeds, durations and times, in the unit the user picked
 * (preference LookupTables.typeCodes[1]: 0 = metric, otherwise imperial).
 * Distances are in the map's units (DM5, 1/100000 degree of latitude, as FixedMath.distanceBetween
 * gives them), speeds in km/h, durations in seconds, times in milliseconds since the epoch.
 */
public final class DistanceFormat {
    /** scale-bar and text units, by unit preference: small unit, large unit. */
    public static String[] smallUnits = { "m", "ft" };
    public static String[] largeUnits = { "km", "mi" };
    /** map units to small units, times 8192: 1 DM5 = 1.1132 m = 3.6522 ft. */
    public static int[] unitScale = { 9119, 29919 };
    /** small units in one large unit. */
    public static int[] unitsPerLarge = { 1000, 5280 };
    /** below this many small units the small unit is shown. */
    public static int[] smallLimit = { 1000, 1000 };
    public static String[] speedUnits = { "km/h", "mph" };
    private static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

    /** distance texts made since the last paint, by unit and value. */
    private static Hashtable cache = new Hashtable();

    private static int units() {
        return LookupTables.typeCodes[1] == 0 ? 0 : 1;
    }

    /** A distance, like "350 ft", "0.4 mi", "12 mi", "80 m" or "1.5 km". */
    public static String format(long distance) {
        int m = units();
        Long key = new Long(distance * 2 + m);
        String text = (String) cache.get(key);
        if (text != null) {
            return text;
        }
        long small = distance * unitScale[m] >> 13;
        if (small < smallLimit[m]) {
            if (small >= 100) {
                small = (small + 5) / 10 * 10;
            }
            text = small + " " + smallUnits[m];
        } else {
            long tenths = (small * 10 + unitsPerLarge[m] / 2) / unitsPerLarge[m];
            if (tenths < 100) {
                text = tenths / 10 + "." + tenths % 10 + " " + largeUnits[m];
            } else {
                text = (tenths + 5) / 10 + " " + largeUnits[m];
            }
        }
        cache.put(key, text);
        return text;
    }

    public static String formatDistance(long distance) {
        return format(distance);
    }

    public static String formatValue(long distance) {
        return format(distance);
    }

    /** Forgets the distance texts; the map calls it after each paint. */
    public static void flush() {
        cache.clear();
    }

    /** A speed given in km/h, with or without its unit. */
    public static String formatMeasure(int speed, boolean withUnit) {
        int m = units();
        if (m != 0) {
            speed = (speed * 10000 + 8046) / 16093;
        }
        return withUnit ? speed + " " + speedUnits[m] : "" + speed;
    }

    /** A duration in seconds: "1 hr 5 min", "12 min" ("1h 5m", "12m" when short). */
    public static String formatDuration(int seconds, boolean abbreviated) {
        int minutes = (seconds + 30) / 60;
        StringBuffer sb = new StringBuffer();
        if (minutes >= 60) {
            sb.append(minutes / 60).append(abbreviated ? "h" : " hr");
            minutes %= 60;
            if (minutes == 0) {
                return sb.toString();
            }
            sb.append(' ');
        }
        sb.append(minutes).append(abbreviated ? "m" : " min");
        return sb.toString();
    }

    public static String formatDuration(int seconds) {
        return formatDuration(seconds, false);
    }

    /** A delay in seconds as whole minutes, under the unit() column header or with it. */
    public static String formatDelay(int seconds, boolean withUnit) {
        int minutes = (seconds + 30) / 60;
        return withUnit ? minutes + " " + unit() : "" + minutes;
    }

    /** The unit of formatDelay's numbers. */
    public static String unit() {
        return "min";
    }

    /** The time of day, like "3:05 PM". */
    public static String formatClock(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int hour = c.get(Calendar.HOUR);
        if (hour == 0) {
            hour = 12;
        }
        int minute = c.get(Calendar.MINUTE);
        return hour + (minute < 10 ? ":0" : ":") + minute + (c.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM");
    }

    public static String formatTime(long time) {
        return formatClock(time);
    }

    /** The date and time, like "DEC-10 3:05 PM". */
    public static String formatTimestamp(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int day = c.get(Calendar.DAY_OF_MONTH);
        return MONTHS[c.get(Calendar.MONTH)] + (day < 10 ? "-0" : "-") + day + " " + formatClock(time);
    }
}
