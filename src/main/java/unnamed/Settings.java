package unnamed;

/** Bytes kept under a key (ActionItem's transfer keys), in the app's RMS Storage. */
public final class Settings {
    private final String key;

    private Settings(String key) {
        this.key = key;
    }

    /** The bytes stored under key, or null. */
    public static byte[] get(String key) {
        return Storage.read(key);
    }

    public static void put(String key, byte[] data) {
        Storage.write(key, data);
    }

    /** A handle on the record under key, present or not. */
    public static Settings open(String key) {
        return new Settings(key);
    }

    /** Removes the record; nothing happens when there is none. */
    public final void delete() {
        Storage.delete(this.key);
    }
}
