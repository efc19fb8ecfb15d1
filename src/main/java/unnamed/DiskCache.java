package unnamed;

/** Image blobs (with their 4-byte size prefix) kept in RMS by URL across runs. */
public final class DiskCache {
    private static String key(String url) {
        return "i" + new Md5().hash(url);
    }

    /** The blob stored for url, or null. */
    public static byte[] read(String url) {
        if (url == null) {
            return null;
        }
        byte[] b = Storage.read(key(url));
        return b == null || b.length == 0 ? null : b;
    }

    public static void put(String url, byte[] blob) {
        if (url != null && blob != null) {
            Storage.write(key(url), blob);
        }
    }

    public static void remove(String url) {
        if (url != null && read(url) != null) {
            Storage.write(key(url), new byte[0]);
        }
    }
}
