/*
 * Small helpers over int arrays. appendValue stores a value at a position and grows the array when
 * needed. toKeyString builds a text key from a bitmask of nonzero entries plus the sum of all
 * entries.
 */
package unnamed;

public final class IntArrayUtil {

	public static int[] appendValue(int[] arr, int val, int pos) {
		if (pos >= arr.length) {
			// The array grows to twice the position, so a length-4 array written at position 5
			// becomes length 10 with its first 4 values copied.
			int[] grown = new int[2 * pos];
			for (int i = 0; i < arr.length; i++) {
				grown[i] = arr[i];
			}
			arr = grown;
		}
		arr[pos] = val;
		return arr;
	}

	private static int[] toBitmask(int[] raw) {
		if (raw == null || raw.length <= 0) {
			return null;
		}
		// One bit per element, 32 per int. 33 elements need 2 ints, and element 32 sets bit 0 of
		// mask[1].
		int[] mask = new int[(raw.length >> 5) + 1];
		for (int i = 0; i < raw.length; i++) {
			if (raw[i] != 0) {
				mask[i >> 5] |= 1 << (i & 31);
			}
		}
		return mask;
	}

	public static String toKeyString(int[] arr) {
		int[] packed = toBitmask(arr);
		long total = 0L;
		// The sum is kept in a long so a total of large ints cannot overflow.
		for (int i = 0; i < arr.length; i++) {
			total += arr[i];
		}
		return formatKey(packed, total);
	}

	private static String formatKey(int[] parts, long total) {
		// Each mask int is followed by a comma and then the total, so mask {5} with total 7 gives
		// "5,7".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			sb.append(parts[i]);
			sb.append(",");
		}
		sb.append(total);
		return sb.toString();
	}
}
