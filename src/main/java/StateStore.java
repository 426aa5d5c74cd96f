import javax.microedition.rms.RecordStore;

/**
 * A record store of strings, one string a record, numbered from 1.
 */
public class StateStore {
    private RecordStore store;

    /**
     * Opens the store, creating it when it is absent.
     */
    public void open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception ex) {
            store = null;
        }
    }

    public int count() {
        try {
            return store.getNumRecords();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Adds the text as a new record.
     */
    public void write(String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            store.addRecord(data, 0, data.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces record id with the text.
     */
    public void write(int id, String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            store.setRecord(id, data, 0, data.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns record id, or null when it cannot be read.
     */
    public String read(int id) {
        try {
            return new String(store.getRecord(id), "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        store = null;
    }
}
