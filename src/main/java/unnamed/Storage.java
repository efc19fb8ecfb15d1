package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordStore;

/** Named byte arrays, each in record 1 of its own RMS record store. */
public final class Storage {
    private static String storeName(String name) {
        String s = "s." + name;
        return (s.length() > 32) ? s.substring(0, 32) : s;
    }

    /** The bytes last written under name, or null. */
    public static synchronized byte[] read(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(name), false);
            return (rs.getNumRecords() > 0) ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    public static synchronized void write(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(name), true);
            int len = (data == null) ? 0 : data.length;
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, len);
            } else {
                rs.setRecord(1, data, 0, len);
            }
        } catch (Exception e) {
            MORANGE.log("STRG: " + name + " " + e);
        } finally {
            close(rs);
        }
    }

    /** Removes what is kept under name; nothing happens when there is nothing. */
    public static synchronized void delete(String name) {
        try {
            RecordStore.deleteRecordStore(storeName(name));
        } catch (Exception e) {
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
