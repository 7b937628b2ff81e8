/**
 * One-shot countdown slots: the menu transition uses slot 0 and GameEngine's screens slot 1.
 */
public final class FrameTimer {
	/**
	 * Slot 0 is the menu transition's and slot 1 GameEngine's screens; any other slot throws.
	 */
	private static final int[] remaining = new int[2];

	/** Every slot counts as elapsed until it is scheduled again. */
	public static void reset() {
		for (int i = 0; i < remaining.length; i++) {
			remaining[i] = 0;
		}
	}

	public static void schedule(int slot, int ms) {
		remaining[slot] = ms;
	}

	/** Counts dt off the slot; a dt of 0 only asks whether it has run out. */
	public static boolean hasElapsed(int slot, int dt) {
		// The count keeps falling past zero, so a slot stays elapsed until schedule sets it again.
		remaining[slot] -= dt;
		return remaining[slot] <= 0;
	}
}
