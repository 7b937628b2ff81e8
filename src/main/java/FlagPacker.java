/**
 * Packs per-item switches into the item masks of the menus: item i is bit i.
 */
public final class FlagPacker {

	public static int pack(boolean[] flags) {
		int mask = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				// The flags array must have at most 32 entries, the size of masks.
				mask |= MaskTable.masks[i];
			}
		}
		return mask;
	}

	/** The mask with the first n items set. */
	public static int packAll(int n) {
		// Example: n = 3 gives 0b111 = 7. From 32 up the result is -1, all bits set, because a
		// Java int shift takes its distance mod 32.
		return n >= 32 ? -1 : (1 << n) - 1;
	}
}
