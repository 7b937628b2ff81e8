/*
 * Turns the big-endian, length-prefixed tables that LevelData writes back into arrays; each nested
 * reader reads the outer count, then calls the flat reader once per row, so a row written as null
 * comes back as a zero-length array.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the length-prefixed arrays of the data files: an int count, then the elements.
 */
public final class DataReader {

	public static byte[] readBytes(DataInputStream in, int n) throws IOException {
		// readFully throws EOFException when the stream ends before n bytes arrive; a negative n
		// fails at this allocation.
		byte[] data = new byte[n];
		in.readFully(data);
		return data;
	}

	/** Writes value big-endian at data[off] and data[off + 1]. */
	public static void putShort(byte[] data, int off, short value) {
		// The shift keeps the high byte and the cast keeps only the low eight bits, so 0x1234 is
		// stored as 0x12 then 0x34.
		data[off] = (byte) (value >> 8);
		data[off + 1] = (byte) value;
	}

	public static int[] readIntArray(DataInputStream in) throws IOException {
		// The stream must sit on a length prefix, since it is read before any element.
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	public static short[] readShortArray(DataInputStream in) throws IOException {
		short[] values = new short[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public static byte[] readByteArray(DataInputStream in) throws IOException {
		return readBytes(in, in.readInt());
	}

	public static int[][] readIntArrays(DataInputStream in) throws IOException {
		int[][] values = new int[in.readInt()][];
		for (int i = 0; i < values.length; i++) {
			values[i] = readIntArray(in);
		}
		return values;
	}

	public static short[][] readShortArrays(DataInputStream in) throws IOException {
		short[][] values = new short[in.readInt()][];
		for (int i = 0; i < values.length; i++) {
			values[i] = readShortArray(in);
		}
		return values;
	}

	public static byte[][] readByteArrays(DataInputStream in) throws IOException {
		byte[][] values = new byte[in.readInt()][];
		for (int i = 0; i < values.length; i++) {
			values[i] = readByteArray(in);
		}
		return values;
	}
}
