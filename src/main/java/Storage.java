/*
 * Wraps a named RecordStore and seeds an empty store with three records: two strings and one
 * 4-byte zero. Records are read and written by index as raw bytes or strings, and ints are packed
 * big-endian. Every failure is printed and swallowed, so reads return null and writes do nothing.
 */
import javax.microedition.rms.RecordStore;

// Handles limited storage for saving and loading

class Storage {

    public RecordStore store; // actual store

    Storage(String name) {

        try {

            store = RecordStore.openRecordStore(name, true); // open record store

            // Record IDs in a fresh store start at 1, so records 1 and 2 hold "new" and record 3
            // holds the int 0.
            if (store.getNumRecords() == 0) { // store empty, add some records

                String s = "new"; // initial record content
                store.addRecord(s.getBytes(), 0, s.getBytes().length);
                store.addRecord(s.getBytes(), 0, s.getBytes().length);
                store.addRecord(intToBytes(0), 0, 4);
            } 
        } catch (Exception e) {
            System.out.println(e);
        } 
    } 

    public static byte[] intToBytes(int v) {

        byte[] b = new byte[4]; 

        // The highest byte goes to b[0]; for example, 258 gives {0, 0, 1, 2}.
        b[3] = (byte) (v & 0xff);
        b[2] = (byte) ((v >>= 8) & 0xff);
        b[1] = (byte) ((v >>= 8) & 0xff);
        b[0] = (byte) ((v >>= 8) & 0xff);

        return b;
    } 

    public static void writeInt(int v, byte[] b, int off) {

        byte temp[] = intToBytes(v); 
        System.arraycopy(temp, 0, b, off, 4); 
    }

    public static int toUnsigned(byte b) {
        // Undoes sign extension, so byte -1 becomes 255.
        int ret = b;
        if (ret < 0) ret += 256;
        return ret; 
    }

    // Compose int from 4 bytes

    public static int readInt(byte[] b, int off) {
        // Inverse of intToBytes; it needs b to hold at least off + 4 bytes.
        return ((toUnsigned(b[off]) << 24)
                 + (toUnsigned(b[off + 1]) << 16)
                 + (toUnsigned(b[off + 2]) << 8)
                 + (toUnsigned(b[off + 3]))); 
    }

    byte[] readRecord(int index) {

        byte[] b = null; 

        try {
            b = store.getRecord(index); 
        } catch (Exception e) {
            System.out.println(e);
        } 
        return b;
    } 

    String readString(int index) {

        String str = null;
        byte[] b = readRecord(index);
        // Decodes with the platform default charset, the same one getBytes uses in writeString.
        if (b != null) str = new String(b);
        return str;
    } 

    void writeRecord(int index, byte[] b) {
        try {
            store.setRecord(index, b, 0, b.length); 
        } catch (Exception e) {
            System.out.println(e);
        } 
    } 

    void writeString(int index, String str) {
        // A null string leaves the record unchanged.
        if (str != null) writeRecord(index, str.getBytes()); 
    } 

    void close() {

        try {
            store.closeRecordStore(); 
        } catch (Exception e) {
            System.out.println(e);
        } 
        store = null; 
    } 
}
