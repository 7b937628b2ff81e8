/**
 * Bit masks laid out as SpriteTable keeps them: the bit count in bytes 0-1, a count of set bits
 * in bytes 2-3, and bit i in byte 4 + i / 8 at position i % 8.
 */
public final class BitArray {

	/** Bits past the stored bit count read as clear. */
	public static boolean testBit(byte[] mask, int i) {
		// The bit count is big-endian in bytes 0 and 1; the set-bit count in bytes 2 and 3 is not
		// read.
		int bits = ((mask[0] & 0xFF) << 8) | (mask[1] & 0xFF);
		// Bit 10 is byte 4 + 1 = 5, mask 1 << 2 = 4; the lowest bit comes first.
		return i >= 0 && i < bits && (mask[4 + (i >> 3)] & (1 << (i & 7))) != 0;
	}

	public static int countBits(byte[] mask) {
		int bits = ((mask[0] & 0xFF) << 8) | (mask[1] & 0xFF);
		int count = 0;
		// Counts by testing each bit, so the stored count in bytes 2 and 3 is not used.
		for (int i = 0; i < bits; i++) {
			if (testBit(mask, i)) {
				count++;
			}
		}
		return count;
	}
}
