/*
 * Wraps one RecordStore that holds a single string record, shared through one instance built on
 * first use. The first getInstance opens the store and, if it has no records, recreates it with
 * one empty record so that record id 1 exists. The store handle is static: callers open it, read
 * or write, then close it, and getRecord and saveRecord need it open.
 */
package cat;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {

    private static final byte[] emptyRecord;
    private static final String storeName;
    private static RecordStore store;
    private static SaveStore instance;

    public static SaveStore getInstance() throws RecordStoreException {
        if (instance == null) {
            instance = new SaveStore();
        }

        return instance;
    }

    private SaveStore() throws RecordStoreException {
        openStore();

        if (store.getNumRecords() == 0) {
            resetStore();
        }
    }

    public static void openStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore(storeName, true);
        }
    }

    public static void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    private void deleteStore() throws RecordStoreException {
        // A RecordStore must be closed before it can be deleted, and a store that does not exist
        // yet is not an error.
        closeStore();

        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException ex) {
        }

        openStore();
    }

    /**
     * In a new RecordStore the first record gets id 1.
     */
    private void resetStore() throws RecordStoreException {
        deleteStore();
        addRecord("");
    }

    public String getRecord(final int index) throws RecordStoreException {
        byte[] data = store.getRecord(index);
        // Bytes decode with the platform's default encoding, and an empty record gives an empty
        // string.
        return (data == null || data.length == 0) ? "" : new String(data);
    }

    public void saveRecord(final int index, final String bytes) throws RecordStoreException {
        setRecord(index, bytes);
    }

    private void addRecord(final String data) throws RecordStoreException {
        if (data == null || data.length() == 0) {
            store.addRecord(null, 0, 0);
            return;
        }

        byte[] bytes = data.getBytes();
        store.addRecord(bytes, 0, bytes.length);
    }

    private void setRecord(final int index, final String data) throws RecordStoreException {
        if (data == null || data.length() == 0) {
            // An empty string writes a record of length 0.
            store.setRecord(index, emptyRecord, 0, 0);
            return;
        }

        byte[] bytes = data.getBytes();
        store.setRecord(index, bytes, 0, bytes.length);
    }

    static {
        emptyRecord = new byte[8];
        storeName = "g55152005";
        store = null;
        instance = null;
    }
}
