/*
 * Turns raw key codes into characters for text entry. mapKey uppercases lowercase ASCII letters,
 * and in mode 1 it also looks the resulting code up in a per-device table chosen by a prefix of
 * deviceModel, falling back to the code itself when the table has no entry. deviceModel is read
 * only in mode 1, so it must be set before any such call.
 */
package unnamed;

/**
 * Maps device-specific key codes to characters.
 */
public final class KeyMapper {
    /** Enabled flag. */
    public static boolean enabled = false;
    /** Device model. */
    public static String deviceModel;

    /**
     * Map key with mode.
     * @param key Key code
     * @param mode Case mode
     * @return Mapped character
     */
    public static synchronized char mapKey(int key, int mode) {
        // In any mode other than 1, a lowercase letter is shifted by the 32-code gap to its
        // uppercase form, e.g. 'g' (103) becomes 71, 'G'; every other code passes through
        // unchanged.
        if (key >= (int)'a' && key <= (int)'z' && mode != 1) {
            key -= (int)'a' - (int)'A';
        } else if (mode == 1) {
            if (key >= (int)'a' && key <= (int)'z') {
                key -= (int)'a' - (int)'A';
            }
            int altKey = mapDeviceKey(key);
            // -1 means no table entry, so the uppercased code is returned as is.
            return (char) (altKey == -1 ? key : altKey);
        }

        return (char) key;
    }

    /**
     * Map device key.
     * @param key Key code
     * @return Mapped key code or -1
     */
    private static int mapDeviceKey(int key) {
        // Stays -1 when the model matches neither prefix or the key is absent from the matched
        // table.
        int result = -1;

        // Both sides are lowercased, so the prefix match ignores case.
        if (deviceModel.toLowerCase().startsWith(
                "Cingular_Nokia_E62".toLowerCase())) {
            switch (key) {
                case 71:
                    result = (int)'5';
                    break;
                case 72:
                    result = (int)'6';
                    break;
                case 70:
                    result = (int)'4';
                    break;
                case 85:
                    result = (int)'*';
                    break;
                case 82:
                    result = (int)'1';
                    break;
                case 86:
                    result = (int)'7';
                    break;
                case 84:
                    result = (int)'2';
                    break;
                case 89:
                    result = (int)'3';
                    break;
                case 77:
                    result = (int)'0';
                    break;
                case 66:
                    result = (int)'8';
                    break;
                case 78:
                    result = (int)'9';
                    break;
                case 74:
                    result = (int)'#';
                    break;
            }
        } else if (deviceModel
                .toLowerCase()
                .startsWith("Cingular_Motorola_Norman".toLowerCase())) {
            switch (key) {
                case 82:
                    result = (int)'2';
                    break;
                case 69:
                    result = (int)'1';
                    break;
                case 66:
                    result = (int)'#';
                    break;
                case 88:
                    result = (int)'7';
                    break;
                case 70:
                    result = (int)'5';
                    break;
                case 67:
                    result = (int)'8';
                    break;
                case 71:
                    result = (int)'6';
                    break;
                case 68:
                    result = (int)'4';
                    break;
                case 84:
                    result = (int)'3';
                    break;
                case 86:
                    result = (int)'9';
                    break;
                case 43:
                    result = (int)'0';
                    break;
                case 90:
                    result = (int)'*';
                    break;
            }
        }

        return result;
    }
}
