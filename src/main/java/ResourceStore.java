/*
 * Reads bundled resources through the class loader and keeps one byte record per record store name
 * in MIDP RMS. saveRecord and loadRecord are static and work on a whole store at a time, while
 * readResource and readLines go through the single instance from getInstance. readLines splits a
 * resource into UTF-8 strings at CR LF pairs and is how Dialog gets its text lines. Each method
 * catches exceptions, prints them and returns null or false instead.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceStore
{
    private static ResourceStore instance = null;
    
    public static ResourceStore getInstance() {
        if (ResourceStore.instance == null) {
            ResourceStore.instance = new ResourceStore();
        }
        return ResourceStore.instance;
    }
    
    /**
     * Replaces everything in the store with data as one record, creating the store if it does not
     * exist; returns false if any RMS step throws.
     */
    public static boolean saveRecord(final String storeName, final byte[] data) {
        try {
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            records.destroy();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        catch (RecordStoreException ex) {
            System.out.println(" save error1");
            ex.printStackTrace();
            return false;
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            System.out.println(" save error1");
            return false;
        }
    }
    
    /**
     * Returns the first record the enumeration yields, or null if the store is empty or cannot be
     * read; opening with create set to true turns an absent store into an empty one rather than an
     * error.
     */
    public static byte[] loadRecord(final String storeName) {
        byte[] record = null;
        try {
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            final RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                record = store.getRecord(records.nextRecordId());
            }
            records.destroy();
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return record;
    }
    
    /**
     * Sizes the buffer from available() and reads it in one call; an empty resource gives null, as
     * does a missing one, since getResourceAsStream then returns null and the resulting exception
     * is caught.
     */
    public final byte[] readResource(final String path) {
        byte[] data = null;
        try {
            final InputStream stream = this.getClass().getResourceAsStream(path);
            System.gc();
            final int length = stream.available();
            if (length > 0) {
                data = new byte[length];
                stream.read(data);
            }
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
        return data;
    }
    
    /**
     * Returns null for resources shorter than 3 bytes or when an exception comes before the array
     * is built.
     */
    public final String[] readLines(final String path) {
        String[] lines = null;
        try {
            final InputStream stream = this.getClass().getResourceAsStream(path);
            final int length = stream.available();
            System.out.println(" read len=" + length);
            if (length < 3) {
                stream.close();
                return lines;
            }
            int count = 0;
            final byte[] bytes = new byte[length];
            stream.read(bytes);
            stream.close();
            // Lines are separated by CR LF; the first three bytes are skipped
            for (int j = 3; j < length; ++j) {
                if (13 == bytes[j] && 10 == bytes[j + 1]) {
                    ++count;
                }
            }
            // a text that ends with a line break has no line after it
            lines = new String[13 == bytes[length - 2] && 10 == bytes[length - 1] ? count : count + 1];
            int start = 3;
            int line = 0;
            // After the skipped prefix, the bytes a CR LF b give count 1 and two lines, a and b,
            // while a CR LF alone gives one line, a.
            for (int j = 3; j < length; ++j) {
                if (13 == bytes[j] && 10 == bytes[j + 1]) {
                    try {
                        lines[line] = new String(bytes, start, j - start, "UTF-8");
                    }
                    catch (UnsupportedEncodingException ex) {
                        System.out.println("(s[z] = new String");
                    }
                    start = j + 2;
                    ++line;
                }
            }
            // Any text after the last CR LF becomes the final line.
            if (start < length) {
                System.out.println("(iTmp=" + start + " len=" + length);
                try {
                    lines[line] = new String(bytes, start, length - start, "UTF-8");
                }
                catch (UnsupportedEncodingException ex2) {
                    System.out.println("(s[z] = new String");
                }
            }
            System.out.println(" filename=" + path + " line=" + lines.length);
        }
        catch (Exception ex3) {
            System.out.println("readUTF   Error:" + ex3.toString());
        }
        return lines;
    }
}
