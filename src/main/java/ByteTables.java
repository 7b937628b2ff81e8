/**
 * Holds three nine-entry byte tables as constants; initialising the started field runs start,
 * which creates four Integer objects and returns true.
 */
public interface ByteTables {
	public static final byte[] speedTable = { 0, 6, 5, 0, 0, 0, 0, 0, 0 };

	public static final byte[] flagTable = { 0, 0, 0, 0, 0, 2, 0, 0, 9 };

	public static final byte[] tileTable = { 0, 0, 0, 0, 0, 2, 0, 1, 1 };
	public static final boolean started = start();

	public static boolean start() {
		new Integer(0);
		new Integer(1);
		new Integer(2);
		new Integer(3);
		return true;
	}
}
