import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The game's record store: record 1 holds the volume, record 2 the progress.
public final class SaveStore {

    private final String name;

    public SaveStore(String name) {
        this.name = name;
    }

    // Returns the bytes of record id, or null while that record does not exist yet.
    public byte[] read(int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            return store.getRecord(id);
        } catch (InvalidRecordIDException e) {
            return null;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(store);
        }
    }

    // Stores data as record id; the records below id that do not exist yet are added empty.
    public void write(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }
}
