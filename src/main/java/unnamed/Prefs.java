/*
 * Loads every pair from the "prefs" record on first use into a static Hashtable, serves reads from
 * it, and rewrites the whole record after each set. Access to the table goes through synchronized
 * methods.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import Main.MORANGE;

/** Key/value Strings kept in one record of the RMS store "prefs". */
public final class Prefs {
    private static Hashtable values;

    private static synchronized Hashtable values() {
        if (values == null) {
            values = new Hashtable();
            byte[] data = Storage.read("prefs");
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    // The record holds an int count followed by that many key/value pairs, each a
                    // modified-UTF-8 string.
                    for (int n = in.readInt(); n > 0; n--) {
                        String key = in.readUTF();
                        values.put(key, in.readUTF());
                    }
                } catch (Exception e) {
                    // Corrupt or short data gives an empty table, dropping any pairs read before
                    // the error.
                    values.clear();
                }
            }
        }
        return values;
    }

    public static String get(String key) {
        return (String) values().get(key);
    }

    public static String get(String key, String def) {
        String v = get(key);
        return (v == null) ? def : v;
    }

    public static synchronized void set(String key, String value) {
        Hashtable t = values();
        // A null value deletes the key, so get then returns null or the default.
        if (value == null) {
            t.remove(key);
        } else {
            t.put(key, value);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The whole table is written each time, not only the changed pair.
            out.writeInt(t.size());
            for (Enumeration e = t.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                out.writeUTF(k);
                out.writeUTF((String) t.get(k));
            }
            out.flush();
            Storage.write("prefs", bytes.toByteArray());
        } catch (Exception e) {
            // If writing fails, the change stays in memory and is lost at restart.
            MORANGE.log("PRFS: " + e);
        }
    }
}
