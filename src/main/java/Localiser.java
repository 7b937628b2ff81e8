import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads resource bytes, strings and int arrays by packed id and caches them in one table keyed by
 * the resolved id. Bits 24-28 of an id give its kind; bit 29 marks an entry inside a packed data
 * file.
 */
public final class Localiser {
	/** The currently selected entry index (into localeNames/languageNames/stringFiles). */
	public static int languageIndex;

	/** Indirect id -> resource id table (first-level index). */
	public static int[] indexTable;

	/** Names, second strings and packed file ids read from the index. */
	public static String[] localeNames;
	/**
	 * Parallel to localeNames; the low 15 bits of a value pick the packed file used for ids whose
	 * file field is 255.
	 */
	public static int[] stringFiles;
	public static String[] languageNames;

	/** Cache of loaded resources keyed by data ID. */
	private static Hashtable cache = new Hashtable();

	/** Currently open data file handle (second-level reads). */
	private static DataInputStream dataStream;
	/**
	 * Entry ids carry bit 29 and the file index in bits 16-23. entryOffsets has one extra slot
	 * holding the end offset, so an entry's size is the next offset minus its own.
	 */
	private static int[] entryIds;
	private static int[] entryOffsets;

	/** When true, language-dependent string ids are returned as their numeric value. */
	public static boolean testLocalisation;

	/** Physical file index currently loaded. */
	private static int currentFile;

	/** Current byte offset within the open file (for sequential reads). */
	private static int fileOffset;
	/**
	 * Side results of the last openStream call, reset at its start; loadBytes must read them
	 * before anything else is opened.
	 */
	private static byte[] directData;
	private static int lastLength;

	/** When true, remove resources from cache immediately after retrieval. */
	public static boolean discardAfterUse;

	/** Progress counter for streaming loads. */
	public static int loadingIndex;

	/** Temporary read buffer. */
	private static byte[] copyBuffer = new byte[128];

	/** When true, load suspension is requested (checked by loadAll). */
	public static boolean paused;

	/**
	 * Layout: an int count and that many ints for indexTable, then an unsigned byte count and, per
	 * entry, two UTF strings and an int. An IOException is swallowed, leaving whatever was read so
	 * far.
	 */
	public static void loadIndex() {
		try {
			// Bit 29 is set, so this reads entry 0x010A of packed file 0x21, whose header comes
			// from classpath resource "/21".
			DataInputStream stream = openStream(0x2021010A);
			indexTable = new int[stream.readInt()];
			for (int i = 0; i < indexTable.length; i++) {
				indexTable[i] = stream.readInt();
			}

			int count = stream.readUnsignedByte();
			localeNames = new String[count];
			languageNames = new String[count];
			stringFiles = new int[count];
			for (int i = 0; i < count; i++) {
				localeNames[i] = stream.readUTF();
				languageNames[i] = stream.readUTF();
				stringFiles[i] = stream.readInt();
			}
			stream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * An unknown name selects entry 0 and "multi" selects -1. The cache is always cleared because
	 * ids with file field 255 keep the same key while reading another file.
	 */
	public static void setLocale(String name) {
		languageIndex = 0;
		if (!"multi".equals(name)) {
			for (int i = 0; i < localeNames.length; i++) {
				if (localeNames[i].equals(name)) {
					languageIndex = i;
					break;
				}
			}
		} else {
			languageIndex = -1;
		}
		cache.clear();
	}

	/**
	 * Returns the bytes for an id from the cache or storage, or null when nothing can be opened.
	 * With discardAfterUse the result is returned but not kept.
	 */
	public static byte[] loadBytes(int id) {
		// Kind 6 is indirect: its low 15 bits index indexTable, e.g. 0x06000003 reads
		// indexTable[3]. The cache key is the resolved id.
		if ((id & 0x1f000000) == 0x06000000) {
			id = indexTable[id & 0x7fff];
		}

		byte[] data = null;
		Integer key = new Integer(id);
		Object cached = cache.get(key);
		// loadString stores decoded Strings under the same key, so a cached value may not be
		// bytes.
		if (cached instanceof byte[]) {
			data = (byte[]) cached;
		}

		if (data == null) {
			DataInputStream stream = openStream(id);
			if (stream != null) {
				try {
					// openStream fills directData for packed-file entries and lastLength for
					// cached arrays. Any other stream is read to its end in copyBuffer-sized
					// chunks.
					if (directData != null) {
						data = directData;
						stream.close();
					} else if (lastLength >= 0) {
						data = DataReader.readBytes(stream, lastLength);
					} else {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						int read;
						while ((read = stream.read(copyBuffer)) != -1) {
							out.write(copyBuffer, 0, read);
						}
						data = out.toByteArray();
						out.close();
						stream.close();
					}

					if (data != null) {
						cache.put(key, data);
					}
				} catch (IOException e) {
				}
			}
		}

		if (discardAfterUse) {
			cache.remove(key);
		}
		return data;
	}

	/**
	 * Returns a stream over the id's data, or null when no classpath resource exists. Indirect ids
	 * resolve as in loadBytes.
	 */
	public static DataInputStream openStream(int id) {
		if ((id & 0x1f000000) == 0x06000000) {
			id = indexTable[id & 0x7fff];
		}

		lastLength = -1;
		directData = null;

		try {
			Integer key = new Integer(id);
			byte[] cached = null;
			// Kind 1 ids never read from the cache.
			if ((id & 0x1f000000) != 0x01000000) {
				Object value = cache.get(key);
				// loadString keeps a decoded String under the key, and then storage is read again.
				if (value instanceof byte[]) {
					cached = (byte[]) value;
				}
			}

			if (discardAfterUse) {
				cache.remove(key);
			}

			DataInputStream stream;
			if (cached != null) {
				lastLength = cached.length;
				stream = new DataInputStream(new ByteArrayInputStream(cached));
				return stream;
			}

			if ((id & 0x20000000) != 0) {
				int fileIndex = (id >>> 16) & 0xff;
				int entryId = id & 0x7fff;
				// File field 255 defers to the selected index entry, e.g. 0x20FF0005 reads entry 5
				// of file stringFiles[languageIndex] & 0x7fff.
				if (fileIndex == 255) {
					fileIndex = stringFiles[languageIndex] & 0x7fff;
				}

				if (fileIndex != currentFile) {
					loadFileHeader(fileIndex);
				}

				int entryIndex;
				for (entryIndex = 0; entryIndex < entryIds.length; entryIndex++) {
					if ((entryIds[entryIndex] & 0x7fff) == entryId) {
						break;
					}
				}

				int entryOffset = entryOffsets[entryIndex];
				int entrySize = entryOffsets[entryIndex + 1] - entryOffset;
				// dataStream only moves forward, so an entry before the current position needs the
				// file reopened. loadFileHeader resets fileOffset to just past the header.
				if (entryOffset < fileOffset) {
					loadFileHeader(fileIndex);
				}

				int skip = entryOffset - fileOffset;
				// skipBytes repeats until it is done; one skip of a buffered classpath stream can
				// stop at the end of its buffer.
				if (skip > 0) {
					dataStream.skipBytes(skip);
				}

				// A zero-length entry becomes a single zero byte, which loadString turns into an
				// empty string.
				if (entrySize == 0) {
					directData = new byte[1];
				} else {
					directData = DataReader.readBytes(dataStream, entrySize);
				}

				stream = new DataInputStream(new ByteArrayInputStream(directData));
				// Header offsets are absolute file positions, so fileOffset must count every byte
				// consumed.
				fileOffset += skip + entrySize;
				return stream;
			}

			// Any other id names a classpath resource by the lowercase hex of its low 15 bits,
			// e.g. 0x010A opens "/10a"; the higher bits are dropped. The game's own class finds it:
			// on a host whose String lives in a system module, String.class sees no game files.
			String path = "/" + Integer.toHexString(id & 0x7fff);
			InputStream resourceStream = Localiser.class.getResourceAsStream(path);
			if (resourceStream == null) {
				return null;
			}
			return new DataInputStream(resourceStream);
		} catch (IOException e) {
			return null;
		}
	}

	public static void closeStream(DataInputStream stream) throws IOException {
		stream.close();
	}

	/** Parse the header of the specified physical data file. */
	private static void loadFileHeader(int fileIndex) {
		// Header: an unsigned short with flags 0x8000 (ids are baseId + i) and 0x4000 (4-byte
		// offsets), an unsigned short count, an optional base id, then per entry an optional id
		// and an offset, then an int end offset.
		try {
			if (dataStream != null) {
				dataStream.close();
			}

			// The id has no bit 29, so the file comes from the cache or the classpath. currentFile
			// is set before the read, even if the read fails.
			dataStream = openStream((currentFile = fileIndex & 0x7fff));
			int flags = dataStream.readUnsignedShort();
			boolean compactIds = (flags & 0x8000) != 0;
			boolean longOffsets = (flags & 0x4000) != 0;
			int count = dataStream.readUnsignedShort();

			entryIds = new int[count];
			entryOffsets = new int[count + 1];
			// Header bytes consumed. With count 3, short offsets and explicit ids: 4 + 6 + 4 + 6 =
			// 20.
			fileOffset = 4 + (count << 1) + 4;
			if (longOffsets) {
				fileOffset += count << 1;
			}

			int baseId = 0;
			if (compactIds) {
				baseId = dataStream.readUnsignedShort();
				fileOffset += 2;
			}

			for (int i = 0; i < count; i++) {
				if (compactIds) {
					entryIds[i] = baseId + i;
				} else {
					entryIds[i] = dataStream.readUnsignedShort();
					fileOffset += 2;
				}

				entryIds[i] |= (currentFile << 16) | 0x20000000;
				entryOffsets[i] = longOffsets ? dataStream.readInt() : dataStream.readUnsignedShort();
			}

			entryOffsets[count] = dataStream.readInt();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns null for ids 0 and 32767, for a missing resource and on any exception.
	 */
	public static String loadString(int id) {
		if (testLocalisation && (id & 0x20000000) != 0 && ((id >> 16) & 0xff) == 255) {
			return String.valueOf(id);
		}

		if (id == 0 || id == 32767) {
			return null;
		}

		try {
			Integer key = new Integer(id);
			Object cached = cache.get(key);
			if (cached instanceof String) {
				return (String) cached;
			}

			byte[] data;
			if ((data = (byte[]) cached) == null) {
				data = loadBytes(id);
			}

			String text;
			if (data.length == 1 && data[0] == 0) {
				text = "";
			} else {
				// Stored strings lack readUTF's two-byte length prefix, so one is added before
				// decoding.
				short length = (short) data.length;
				byte[] prefixed = new byte[length + 2];
				DataReader.putShort(prefixed, 0, length);
				System.arraycopy(data, 0, prefixed, 2, length);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(prefixed));
				text = stream.readUTF();
				stream.close();
			}

			if (discardAfterUse) {
				cache.remove(key);
			} else {
				// The decoded String replaces the bytes under this key, so a later loadBytes of
				// the id reads storage again.
				cache.put(key, text);
			}
			return text;
		} catch (Exception e) {
			return null;
		}
	}

	/** Load a packed integer array from the data stream, or wrap single ID. */
	public static int[] loadIntArray(int id) {
		// Kind 5 is decoded by DataReader.readIntArray. On any failure control falls through, and
		// the id is returned in a one-element array.
		if ((id & 0x1f000000) == 0x05000000) {
			try {
				DataInputStream stream = openStream(id);
				int[] values = DataReader.readIntArray(stream);
				stream.close();
				return values;
			} catch (Exception e) {
			}
		}

		// Kind 8 returns the entry ids of the file named by the low 15 bits. This is the array
		// openStream searches, so writing to it changes lookups.
		if ((id & 0x1f000000) == 0x08000000) {
			loadFileHeader(id);
			return entryIds;
		}

		return new int[] { id };
	}

	/** Sequentially load data for each ID, checking paused flag and yielding. */
	public static byte[][] loadAll(int[] ids) {
		// loadingIndex is public progress. Failed loads leave null slots. The thread yields after
		// items 0, 5, 10 and so on.
		byte[][] data = new byte[ids.length][];
		loadingIndex = 0;

		while (loadingIndex < ids.length) {
			while (paused) {
				Util.sleep(100L);
			}

			data[loadingIndex] = loadBytes(ids[loadingIndex]);
			if (loadingIndex % 5 == 0) {
				Thread.yield();
			}
			loadingIndex++;
		}

		return data;
	}

	/**
	 * The loaded data is dropped here. It survives only in the cache, and not at all when
	 * discardAfterUse is set.
	 */
	public static void loadSorted(int[] ids) {
		Util.sort(ids, 0, ids.length - 1, 16744447);
		loadAll(ids);
	}

	/** Evict all IDs that are not flagged as "keep" resources. */
	public static void evictUnpinned(int[] ids) {
		// Bit 30 marks ids to keep. Kind 6 ids are cached under their resolved id, so evicting the
		// indirect id removes nothing.
		for (int i = 0; i < ids.length; i++) {
			if ((ids[i] & 0x40000000) == 0) {
				evict(ids[i]);
			}
		}
	}

	public static void evict(int id) {
		cache.remove(new Integer(id));
	}
}
