package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Ref-counted wrapper over `RecordStore` */
public class RecordStoreHandle {
	private String storeName;
	private RecordStore store;
	private int openCount; // how many concurrent users?

	/** Construct a non-opened wrapper around storeName. */
	public RecordStoreHandle(String storeName) {
		this.storeName = storeName;
		openCount = 0;
	}

	/**
	 * Increment the open count and open the store if it isn't open yet.
	 *
	 * @return true on success, false on RMS fail.
	 */
	public synchronized boolean open() {
		// The count rises before the check, so every open() that returns true must be matched by
		// exactly one close().
		openCount++;

		if (isOpen()) {
			return true; // ref approach means should be a no-op
		}

		try {
			/* actual open */
			store = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
			openCount--; // failed open must not count as a reference
			return false;
		}

		return true;
	}

	/**
	 * Test for the presence of an open store.
	 *
	 * @return true if the store is open, false otherwise.
	 */
	public synchronized boolean isOpen() {
		return store != null;
	}

	/**
	 * Decrement the refcount, close when it drops to 0.
	 */
	public synchronized void close() {
		// A close with nothing open and no references does nothing.
		if (openCount == 0 && !isOpen()) {
			return; // nothing to be done
		}

		openCount--;

		if (openCount > 0) {
			return; // keep hold of it for now
		} else if (openCount < 0) {
			// Extra closes are clamped to zero, and the store is then closed if still open.
			openCount = 0; // this is very wrong, too many closes
		}

		if (!isOpen()) {
			return; // nothing to be done
		}

		try {
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			// A store that fails to close is dropped too, so deleteStore's loop ends.
			store = null;
			return;
		}
	}

	/**
	 * Crude logger, appends to the main form.
	 *
	 * @param e
	 *            the thrown exception to log
	 * @param from
	 *            which caller triggered the exception
	 * @param detail
	 *            other hints for diagnosis
	 */
	private static void logError(Exception e, String from, String detail) {
				MORANGE.instance.mainForm.append(from+": "+
						e + " " + detail + "\n");
	}

	public RecordEnumeration listRecords() {
		if (!open()) {
			return null; // couldn't open so nothing left to do
		}

		RecordEnumeration result = null; // preset result for failure cases

		// Up to 4 attempts. After each failure the store is deleted and reopened, and since the
		// open creates it if missing, the retry sees an empty store.
		for (int attempt = 0; attempt < 4; attempt++) {
			try {
				result = store.enumerateRecords(null, null, false);
			} catch (Exception e) {
				logError(e, "enumerateRecords", storeName);
				deleteStore(); // any errors in enumeration => dead store
				// deleteStore brings the count to zero, so this open leaves one reference for the
				// close below.
				open();
				continue;
			}

			break;
		}

		// If this drops the count to zero, the store closes before the enumeration is used.
		// getAllRecordIds opens first so the store stays open while it iterates.
		close(); // we've done with it

		return result;
	}

	private void deleteStore() {
		// drop refcount from whatever it was before to 0
		while (isOpen()) {
			close();
		}

		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
			logError(e, "delStore", storeName);
		}
	}

	public void addNameSuffix(String suffix) {
		// A suffix that MORANGE.startsWithBang accepts leaves the name unchanged.
		if(MORANGE.startsWithBang(suffix)){
			return;
		}

		storeName = storeName + "_" + suffix;

		// RMS allows store names of at most 32 characters. A longer name is cut to 31.
		if (storeName.length() > 32) // stores only allowed up to 32 chars
		{
			storeName = storeName.substring(0, 31);
		}
	}

	public synchronized int[] getAllRecordIds() {
		if (!open()) {
			return null;
		}

		RecordEnumeration re = listRecords();

		if (re == null) {
			return null;
		}

		// If iteration throws, the remaining entries stay 0.
		int[] ids = new int[re.numRecords()];
		int i = 0;

		try {
			while (re.hasNextElement()) {
				ids[i++] = re.nextRecordId();
			}
		} catch (Exception e) {
			logError(e, "getAllRecordIds", storeName);
		}

		close();

		return ids;
	}

	public synchronized boolean deleteRecord(int id) {
		if (!open()) {
			return false;
		}

		boolean success = false;

		try {
			store.deleteRecord(id);
			success = true;
		} catch (Exception e) {
		}

		close();

		return success;
	}

	/**
	 * Read the binary content of record id.
	 *
	 * @param id
	 *            the id of the record to read
	 *
	 * @return result byte array, null on error
	 */
	public synchronized byte[] readRecord(int id) {
		if (!open()) {
			return null;
		}

		byte result[] = null;

		try {
			result = store.getRecord(id);
		} catch (Exception e) {
		}

		close();

		return result;
	}

	public synchronized boolean writeRecord(int id, byte[] buff)
			throws RecordStoreFullException {
		if (!open()) {
			return false;
		}

		boolean success = false;

		try {
			store.setRecord(id, buff, 0, buff.length);
			success = true;
		} catch (RecordStoreFullException e) {
			// A full store is passed to the caller, and the finally block still releases the
			// reference.
			throw e;
		} catch (Exception e) {
		} finally {
			close();
		}

		return success;
	}

	public synchronized int addRecord(byte[] buff) throws RecordStoreFullException {
		if (!open()) {
			return -1;
		}

		// -1 means the open failed or the add failed for a reason other than a full store.
		int recordId = -1;

		try {
			recordId = store.addRecord(buff, 0, buff.length);
		} catch (RecordStoreFullException e) {
			throw e;
		} catch (Exception e) {
		} finally {
			close();
		}
		return recordId;
	}
}
// RecordStoreHandle
