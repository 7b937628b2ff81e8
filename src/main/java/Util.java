import java.util.Random;

/**
 * Searching, sorting, random numbers and sleeping shared by the game code.
 */
public final class Util {
	private static final Random rng = new Random();

	/**
	 * Interruptions are ignored: a shortened sleep only makes one frame come early.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Both bounds are inclusive, so random(0, 1) gives 0 or 1.
	 */
	public static int random(int lo, int hi) {
		// lo == hi always gives lo; hi below lo makes nextInt throw.
		return lo + rng.nextInt(hi - lo + 1);
	}

	/**
	 * Searches sorted[lo + 1 .. hi]: lo is exclusive, so callers pass -1 to include index 0.
	 * Returns the index of key, or -1 when it is absent.
	 */
	public static int search(int[] sorted, int key, int lo, int hi) {
		while (hi - lo > 1) {
			int mid = (lo + hi) >>> 1;
			if (sorted[mid] < key) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		// hi is now the first index whose value is not below key; hi > lo and hi >= 0 rule out an
		// empty range.
		if (hi > lo && hi >= 0 && sorted[hi] == key) {
			return hi;
		}
		return -1;
	}

	/**
	 * Sorts values[lo..hi] ascending by (value & mask). Localiser sorts ids under 0xFF7FFF, the
	 * file and entry fields, so that reads of a packed file move forward through it.
	 */
	public static void sort(int[] values, int lo, int hi, int mask) {
		for (int i = lo + 1; i <= hi; i++) {
			int v = values[i];
			int j = i - 1;
			// The strict comparison leaves equal masked values in their original order.
			while (j >= lo && (values[j] & mask) > (v & mask)) {
				values[j + 1] = values[j];
				j--;
			}
			values[j + 1] = v;
		}
	}
}
