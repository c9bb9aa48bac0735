/*
 * Holds map drawing settings in static tables that every caller shares: fill colors and line
 * widths per type, base colors, zoom limits and scale steps. The apply methods overwrite table
 * entries from hashtables keyed by Integer. The lookup methods map or clamp a type code to a table
 * index before reading, so each read sees the values stored by the last apply call.
 */
package unnamed;

import java.util.Hashtable;

// Drawing colors, line widths and scale tables, with overrides that can be
// loaded from hashtables.
public final class RouteTuning {

    public static int minZoomLevel = 3;
    public static int maxZoomLevel = 8;
    public static int defaultZoomLevel = 6;
    public static int labelZoomLevel = 5;

    public static byte[] styleKeys = new byte[] {0, 1, 2, 3, 4, 5, 6};
    /**
     * Parallel to styleKeys: entry i belongs to type styleKeys[i], so fillFor and widthFor index
     * these tables by type minus styleKeys[0].
     */
    public static int[] fillColors = new int[] {0xFFCCCCCC, 0xFFF1BE23, 0xFFF1BE23, 0xFFFFCC66, 0xFFFFCC66, 0xFFFFCC66, 0xFFFFCC66};
    public static int[] lineWidths = new int[] {6, 6, 4, 2, 6, 6, 6};
    public static int nightThreshold = 250;
    public static int dayThreshold = 100;

    // Basecolors to customize
    public static byte[] colorKeys = new byte[] {10,11,12,13,14,15,16,17,18};
    /**
     * Parallel to colorKeys. Key 18 is also read into backColor by applyColorSettings, so one
     * override entry can set both.
     */
    public static int[] colorValues = new int[] {0xFFF18923, 0xFF0000FF, 0xFF0000FF, 0xFF00FF00, 0xFF808080, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFFF2F2C7};

    public final static int[] scaleSteps = new int[] {65, 130, 260, 520, 1040};

    private final static int[] levelWeights = new int[] {1, 1, 1, 2, 3};

    private final static int[] lengthTable = new int[] {1004, 486, 636, 1000, 2160};

    private final static int[] secondaryTable = new int[] {1000, 1324, 1174, 1224, 2528};

    private final static int[] tertiaryTable = new int[] {66, 91, 94, 37, 134};

    public static int backColor = 0xFF999999;
    public static int textColor = 0xFF107F14;

    /**
     * Each matching entry must be a long[] of at least two items, fill color first and then width.
     * The int casts keep only the low 32 bits, and any other value type throws ClassCastException.
     */
    public static void applyLongStyles(Hashtable overrides) {
        if (null == overrides) {
            return;
        }
        long[] values;
        for (int i = 0; i < styleKeys.length; i++) {
            if ((values = (long[])overrides.get(new Integer(styleKeys[i]))) != null) {
                fillColors[i] = (int)values[0];
                lineWidths[i] = (int)values[1];
            }
        }
    }

    public static void applyColorOverrides(Hashtable overrides) {
        if (null == overrides) {
            return;
        }
        Object value;
        for (int i = 0; i < colorKeys.length; i++) {
            if ((value = overrides.get(new Integer(colorKeys[i]))) != null) {
                // Values must be Long objects; a missing key leaves the current color unchanged.
                colorValues[i] = (int)((Long)value).longValue();
            }
        }
    }

    // apply all the colors
    public static void applyColorSettings(Hashtable overrides) {
        if (null == overrides) {
            return;
        }
        Object value;
        if ((value = overrides.get(new Integer(18))) != null) {
            backColor = (int)((Long)value).longValue();
        }
        if ((value = overrides.get(new Integer(19))) != null) {
            textColor = (int)((Long)value).longValue();
        }
        if ((value = overrides.get(new Integer(21))) != null) {
            ((Long)value).longValue();
        }
    }

    // Maps a type code to the index used in the lookup tables:
    // types 2 to 6 use index 2, all others index 1.
    private static int categoryOf(int type) {
        // Only 1 or 2 come out, so the tables below are read only at those two indexes. For
        // example, lengthFor(4) returns lengthTable[2], which is 636.
        switch (type) {
            case 0:
            case 1:
                return 1;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 2;
            default:
                return 1;
        }
    }

    // Returns 2 for types 2 to 6 when forceLarge is set or the scale reaches
    // the day (or night) threshold, otherwise 1.
    public static int levelFor(int type, int scale, boolean night, boolean forceLarge) {
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (forceLarge) {
                    return 2;
                }
                // && binds tighter than ||, so this means (day and below dayThreshold) or (night
                // and below nightThreshold). With the defaults, a day scale of 99 gives 1 and 100
                // gives 2, while at night 249 still gives 1.
                if (!night && scale < dayThreshold || night && scale < nightThreshold) {
                    return 1;
                }
                return 2;
            default:
                return 1;
        }
        
    }

    public static int lengthFor(int type) {
        return lengthTable[categoryOf(type)];
    }

    public static int secondaryFor(int type) {
        return secondaryTable[categoryOf(type)];
    }

    public static int tertiaryFor(int type) {
        return tertiaryTable[categoryOf(type)];
    }

    public static int sizeStepFor(int type) {
        int category = categoryOf(type);
        return levelWeights[category];
    }

    /**
     * Clamps the row into 0..4: row -1 gives 65 and row 7 gives 1040.
     */
    public static int scaleFor(int row) {
        if (row < 0) {
            return scaleSteps[0];
        }
        if (row >= 5) {
            return scaleSteps[4];
        }
        return scaleSteps[row];
    }

    public static int colorFor(byte type) {
        // The offset from the first color key is clamped into the table. Type 12 reads
        // colorValues[2], type 5 lies below the keys and reads index 0, and type 30 reads the last
        // entry.
        int index = type - colorKeys[0];
        if (index < 0) {
            index = 0;
        } else if (index > colorValues.length - 1) {
            index = colorValues.length - 1;
        }
        return colorValues[index];
    }

    public static int fillFor(byte type) {
        int index = type - styleKeys[0];
        if (index < 0) {
            index = 0;
        } else if (index > fillColors.length - 1) {
            index = fillColors.length - 1;
        }
        return fillColors[index];
    }

    public static int widthFor(byte type) {
        int index = type - styleKeys[0];
        if (index < 0) {
            index = 0;
        } else if (index > lineWidths.length - 1) {
            index = lineWidths.length - 1;
        }
        return lineWidths[index];
    }

    public static int lineWidthFor(byte type, int scale) {
        int width;
        // Type 3 takes half the width of type 1 or type 2, chosen by scale. With the default
        // widths, scale 150 gives 6 >> 1 = 3 and scale 100 gives 4 >> 1 = 2.
        if (type == 3) {
            if (scale > 100) {
                width = widthFor((byte)1) >> 1;
            } else {
                width = widthFor((byte)2) >> 1;
            }
        } else {
            // Types above 3 all use the type 0 width. Lower types use their own width, and
            // widthFor clamps negative types to index 0.
            width = widthFor((type > 3) ? (byte)0 : type);
        }
        return width;
    }

}
