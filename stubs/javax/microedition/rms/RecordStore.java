// Stands in for the J2ME-on-Android runtime: MIDP's RecordStore. Records are kept in memory for the
// life of the process (every store in one static map by name), numbered from 1, with MIDP's
// exceptions.
package javax.microedition.rms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class RecordStore {

    private static final Map<String, RecordStore> STORES = new LinkedHashMap<>();

    private final String name;
    private final TreeMap<Integer, byte[]> records = new TreeMap<>();
    private int nextId = 1;
    private int openCount;

    private RecordStore(String name) {
        this.name = name;
    }

    /**
     * Opens the store called name, making it if create is set; a missing store without create
     * throws RecordStoreNotFoundException. Opening an open store returns the same object, and it
     * stays open until closed as many times as it was opened.
     */
    public static RecordStore openRecordStore(String name, boolean create)
            throws RecordStoreException, RecordStoreNotFoundException {
        if (name == null || name.length() < 1 || name.length() > 32) {
            throw new IllegalArgumentException("record store name \"" + name + "\"");
        }
        synchronized (STORES) {
            RecordStore rs = STORES.get(name);
            if (rs == null) {
                if (!create) {
                    throw new RecordStoreNotFoundException(name);
                }
                rs = new RecordStore(name);
                STORES.put(name, rs);
            }
            rs.openCount++;
            return rs;
        }
    }

    /** Deletes a closed store; a missing one throws RecordStoreNotFoundException, an open one RecordStoreException. */
    public static void deleteRecordStore(String name) throws RecordStoreException, RecordStoreNotFoundException {
        synchronized (STORES) {
            RecordStore rs = STORES.get(name);
            if (rs == null) {
                throw new RecordStoreNotFoundException(name);
            }
            if (rs.openCount > 0) {
                throw new RecordStoreException(name + " is open");
            }
            STORES.remove(name);
        }
    }

    /** The names of the stores, or null when there are none. */
    public static String[] listRecordStores() {
        synchronized (STORES) {
            return STORES.isEmpty() ? null : new ArrayList<>(STORES.keySet()).toArray(new String[0]);
        }
    }

    public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
        synchronized (STORES) {
            checkOpen();
            openCount--;
        }
    }

    public int getNumRecords() throws RecordStoreNotOpenException {
        synchronized (STORES) {
            checkOpen();
            return records.size();
        }
    }

    /** The id the next addRecord will get. */
    public int getNextRecordID() throws RecordStoreNotOpenException, RecordStoreException {
        synchronized (STORES) {
            checkOpen();
            return nextId;
        }
    }

    /** Adds a copy of data[offset..offset+numBytes) and returns its id (1, 2, ...; never reused). */
    public int addRecord(byte[] data, int offset, int numBytes)
            throws RecordStoreNotOpenException, RecordStoreException {
        synchronized (STORES) {
            checkOpen();
            records.put(nextId, copy(data, offset, numBytes));
            return nextId++;
        }
    }

    /** A copy of the record's data (null if it holds none); a bad id throws InvalidRecordIDException. */
    public byte[] getRecord(int recordId)
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        synchronized (STORES) {
            checkOpen();
            byte[] data = find(recordId);
            return data.length == 0 ? null : data.clone();
        }
    }

    /** Replaces the record's data with a copy of data[offset..offset+numBytes). */
    public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        synchronized (STORES) {
            checkOpen();
            find(recordId);
            records.put(recordId, copy(newData, offset, numBytes));
        }
    }

    private byte[] find(int recordId) throws InvalidRecordIDException {
        byte[] data = records.get(recordId);
        if (data == null) {
            throw new InvalidRecordIDException(name + " has no record " + recordId);
        }
        return data;
    }

    private void checkOpen() throws RecordStoreNotOpenException {
        if (openCount <= 0) {
            throw new RecordStoreNotOpenException(name + " is not open");
        }
    }

    private static byte[] copy(byte[] data, int offset, int numBytes) {
        if (data == null) {
            if (numBytes > 0) {
                throw new NullPointerException();
            }
            return new byte[0];
        }
        if (offset < 0 || numBytes < 0 || offset + numBytes > data.length) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " numBytes " + numBytes);
        }
        byte[] out = new byte[numBytes];
        System.arraycopy(data, offset, out, 0, numBytes);
        return out;
    }
}
