package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordStore;

/** Bytes kept under a key (at most 32 characters), each in record 1 of the RMS store named by the key. */
public final class Settings {
    private final String key;

    private Settings(String key) {
        this.key = key;
    }

    /** The bytes stored under key, or null. */
    public static synchronized byte[] getString(String key) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(key, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    public static synchronized void put(String key, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(key, true);
            int len = data == null ? 0 : data.length;
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, len);
            } else {
                rs.setRecord(1, data, 0, len);
            }
        } catch (Exception e) {
            MORANGE.log("STNG: " + key + " " + e);
        } finally {
            close(rs);
        }
    }

    /** A handle on the record under key, present or not. */
    public static Settings open(String key) {
        return new Settings(key);
    }

    /** Removes the record; nothing happens when there is none. */
    public final void delete() {
        synchronized (Settings.class) {
            try {
                RecordStore.deleteRecordStore(this.key);
            } catch (Exception e) {
            }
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
