package unnamed;

import java.util.Hashtable;

/** The pages loaded so far (url to Homepage), and which one is shown. */
public final class PageRegistry {
    private static final PageRegistry instance = new PageRegistry();

    public final Hashtable pages = new Hashtable();
    public String current;

    public static PageRegistry getInstance() {
        return instance;
    }

    public final void setCurrent(String url) {
        this.current = url;
    }

    public final Homepage get(String url) {
        return url == null ? null : (Homepage) this.pages.get(url);
    }
}
