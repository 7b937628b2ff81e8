public final class ByteUtil {
	/** Returns a followed by b in one new array. */
	public static byte[] merge(byte[] a, byte[] b) {
		// Neither input is changed, and a null input throws.
		byte[] joined = new byte[a.length + b.length];
		System.arraycopy(a, 0, joined, 0, a.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}
}
