/*
 * Wraps one MIDP record store opened by name, with helpers that store ints as four big-endian
 * bytes. A newly created empty store is seeded with five records: three holding the string new and
 * two holding the int 0. The constructor prints and swallows any failure, leaving store null if
 * opening failed. reopen deletes the store and opens an empty one without that seeding.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {
    public RecordStore store;
    
    private String name;
    
    public RecordStorage(final String s) {
        try {
            this.store = RecordStore.openRecordStore(s, true);
            this.name = s;
            if (this.store.getNumRecords() == 0) {
                final String string = "new";
                this.store.addRecord(string.getBytes(), 0, string.getBytes().length);
                this.store.addRecord(string.getBytes(), 0, string.getBytes().length);
                this.store.addRecord(string.getBytes(), 0, string.getBytes().length);
                this.store.addRecord(toBytes(0), 0, 4);
                this.store.addRecord(toBytes(0), 0, 4);
            }
        }
        catch (final Exception ex) {
            System.out.println(ex);
        }
    }
    
    /**
     * Big-endian; bytes must hold offset through offset + 3. Example: 00 00 01 02 gives 258, and
     * four FF bytes give -1.
     */
    public static final int readInt(final byte[] bytes, final int offset) {
        int value = unsigned(bytes[offset]) << 24;
        value = value + (unsigned(bytes[offset + 1]) << 16) + (unsigned(bytes[offset + 2]) << 8) + unsigned(bytes[offset + 3]);
        return value;
    }
    
    /**
     * Inverse of readInt: 258 gives 00 00 01 02. The sign shifts in through >>, so negative values
     * round-trip.
     */
    public static final byte[] toBytes(final int n) {
        final byte[] bytes = new byte[4];
        bytes[3] = (byte)(n & 0xFF);
        int shifted = n >> 8;
        bytes[2] = (byte)(shifted & 0xFF);
        shifted = shifted >> 8;
        bytes[1] = (byte)(shifted & 0xFF);
        bytes[0] = (byte)(shifted >> 8 & 0xFF);
        return bytes;
    }
    
    public static final void writeInt(final int n, final byte[] array, final int offset) {
        System.arraycopy(toBytes(n), 0, array, offset, 4);
    }
    
    /**
     * Maps a byte to 0..255, for example -1 to 255.
     */
    public static final int unsigned(final byte b) {
        int n = b;
        if (b < 0) {
            n = b + 256;
        }
        return n;
    }
    
    public final byte[] getRecord(final int n) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        return this.store.getRecord(n);
    }
    
    /**
     * The bytes are decoded with the platform default encoding, the same one addRecord(String)
     * uses to encode them.
     */
    public final String getRecordString(final int n) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        final byte[] record;
        if ((record = this.getRecord(n)) != null) {
            return new String(record);
        }
        return null;
    }
    
    /**
     * store is null afterwards even if closing failed.
     */
    public final void close() {
        try {
            this.store.closeRecordStore();
        }
        catch (final Exception ex) {}
        this.store = null;
    }
    
    /**
     * Returns false if any step throws a RecordStoreException, possibly leaving the store closed
     * or deleted.
     */
    public final boolean reopen() {
        try {
            this.store.closeRecordStore();
            RecordStore.deleteRecordStore(this.name);
            this.store = RecordStore.openRecordStore(this.name, true);
            return true;
        }
        catch (final RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * A null string adds nothing and throws nothing.
     */
    public final void addRecord(final String s) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
        if (s != null) {
            final byte[] bytes = s.getBytes();
            this.store.addRecord(bytes, 0, bytes.length);
        }
    }
    
    public final void addRecord(final byte[] array) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
        if (array != null) {
            this.store.addRecord(array, 0, array.length);
        }
    }
}
