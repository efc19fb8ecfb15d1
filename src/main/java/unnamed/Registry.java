/*
 * Keeps objects in one Hashtable, under Integer keys for service numbers and String keys for ids.
 */
package unnamed;

import java.util.Hashtable;

/** Objects kept by service number or by request id. */
public final class Registry {
    private final Hashtable map = new Hashtable();

    public final void register(int service, Object o) {
        this.map.put(new Integer(service), o);
    }

    public final void register(String id, Object o) {
        this.map.put(id, o);
    }

    public final Object get(int service) {
        return this.map.get(new Integer(service));
    }

    public final Object remove(String id) {
        // A null id returns null rather than reaching Hashtable.remove, which throws on null.
        return id == null ? null : this.map.remove(id);
    }
}
