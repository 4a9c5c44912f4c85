import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceStore
{
    private static ResourceStore instance;
    
    static {
        ResourceStore.instance = null;
    }
    
    public static ResourceStore getInstance() {
        if (ResourceStore.instance == null) {
            ResourceStore.instance = new ResourceStore();
        }
        return ResourceStore.instance;
    }
    
    public static boolean saveRecord(final String s, final byte[] array) {
        try {
            final RecordStore open = RecordStore.openRecordStore(s, true);
            final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, false);
            while (enumerateRecords.hasNextElement()) {
                open.deleteRecord(enumerateRecords.nextRecordId());
            }
            enumerateRecords.destroy();
            open.setRecord(open.addRecord(array, 0, array.length), array, 0, array.length);
            if (open != null) {
                open.closeRecordStore();
            }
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
    
    public static byte[] loadRecord(final String s) {
        byte[] record = null;
        try {
            final RecordStore open = RecordStore.openRecordStore(s, true);
            final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, true);
            if (enumerateRecords.hasNextElement()) {
                record = open.getRecord(enumerateRecords.nextRecordId());
            }
            enumerateRecords.destroy();
            if (open != null) {
                open.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return record;
    }
    
    public final byte[] readResource(final String s) {
        byte[] array = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            System.gc();
            final int available = resourceAsStream.available();
            if (available > 0) {
                array = new byte[available];
                resourceAsStream.read(array);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
        return array;
    }
    
    public final String[] readLines(final String s) {
        String[] array = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            final int available = resourceAsStream.available();
            System.out.println(new StringBuffer(" read len=").append(available).toString());
            if (available < 3) {
                resourceAsStream.close();
                return array;
            }
            int i = 0;
            final byte[] array2 = new byte[available];
            resourceAsStream.read(array2);
            resourceAsStream.close();
            // Lines are separated by CR LF; the first three bytes are skipped
            for (int j = 3; j < available; ++j) {
                if (13 == array2[j] && 10 == array2[j + 1]) {
                    ++i;
                }
            }
            // a text that ends with a line break has no line after it
            array = new String[13 == array2[available - 2] && 10 == array2[available - 1] ? i : i + 1];
            int k = 3;
            int n = 0;
            for (int n2 = 3; n2 < available; ++n2) {
                if (13 == array2[n2] && 10 == array2[n2 + 1]) {
                    final int n3 = n2 - k;
                    try {
                        array[n] = new String(array2, k, n3, "UTF-8");
                    }
                    catch (UnsupportedEncodingException ex) {
                        System.out.println("(s[z] = new String");
                    }
                    k = n2 + 2;
                    ++n;
                }
            }
            if (k < available) {
                System.out.println(new StringBuffer("(iTmp=").append(k).append(" len=").append(available).toString());
                try {
                    array[n] = new String(array2, k, available - k, "UTF-8");
                }
                catch (UnsupportedEncodingException ex2) {
                    System.out.println("(s[z] = new String");
                }
            }
            System.out.println(new StringBuffer(" filename=").append(s).append(" line=").append(array.length).toString());
        }
        catch (Exception ex3) {
            System.out.println(new StringBuffer("readUTF   Error:").append(ex3.toString()).toString());
        }
        return array;
    }
}
