import javax.microedition.rms.RecordStore;

/**
 * Numbered record stores over the host's RMS: store n is the RecordStore named "store" + n, and
 * record r its record with id r.
 */
public final class SaveStore {

	private static String name(int store) {
		return "store" + store;
	}

	/** True when the store exists and holds at least one record. */
	public static boolean hasRecord(int store) {
		try {
			// false: the store is not created when it is absent.
			RecordStore rs = RecordStore.openRecordStore(name(store), false);
			int count = rs.getNumRecords();
			// The store is closed before the count is returned.
			rs.closeRecordStore();
			return count > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** The record's bytes, or null when the store or the record is missing. */
	public static byte[] readRecord(int store, int record) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name(store), false);
			try {
				return rs.getRecord(record);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Record ids are handed out in order from 1, so empty records are added until the id exists.
	 */
	public static void writeRecord(int store, int record, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name(store), true);
			try {
				// In a new store writing record 1 adds one empty record (id 1) first; setRecord
				// then fills it.
				while (rs.getNextRecordID() <= record) {
					rs.addRecord(new byte[0], 0, 0);
				}
				rs.setRecord(record, data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/** Deletes every store, as after unreadable save data. */
	public static void reset() {
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet has no stores.
		for (int i = 0; stores != null && i < stores.length; i++) {
			try {
				RecordStore.deleteRecordStore(stores[i]);
			} catch (Exception e) {
			}
		}
	}
}
