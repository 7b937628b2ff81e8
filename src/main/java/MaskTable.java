public final class MaskTable {
	/** masks[i] is the bit of menu item i in the item masks. */
	public static final int[] masks = new int[32];

	static {
		for (int i = 0; i < 32; i++) {
			// masks[31] is the sign bit, so that mask is negative.
			masks[i] = 1 << i;
		}
	}
}
