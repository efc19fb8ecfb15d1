package unnamed;

import java.util.Hashtable;

/** Page bytes kept in memory by URL, so a page can be shown again at once (the home page at start). */
public final class PageCache {
    private static final Hashtable pages = new Hashtable();

    public static boolean contains(String url) {
        return url != null && pages.containsKey(url);
    }

    /** Keeps data as the page of url; key names the copy's origin ("0": the stored copy) and is not used to find it. */
    public static void put(String key, String url, byte[] data) {
        if (url != null && data != null) {
            pages.put(url, data);
        }
    }

    public static byte[] get(String url) {
        return url == null ? null : (byte[]) pages.get(url);
    }
}
