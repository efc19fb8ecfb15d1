/*
 * Holder for a pending item's key, title, body, source entry and count, with public, mutable
 * fields.
 */
package unnamed;

public final class Pending {
    public String key;
    public String title;
    public String body;
    public Entry source;
    public int count;

    public Pending(String key, String title, String body, Entry source, int count) {
        this.key = key;
        this.title = title;
        this.body = body;
        this.count = count;
        this.source = source;
    }
}
