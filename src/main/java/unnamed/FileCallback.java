package unnamed;

public interface FileCallback {
    /** End of a save or upload; code 0 ok, 1 cancelled by the user, 2 cannot open or create, 3 out of memory or failed. */
    void onResult(String url, String name, byte code);

    /** Data source of a streaming save; may wait on lock; null or empty stops; total[0] is the expected size. */
    byte[] readChunk(int offset, int max, Object lock, int[] total);

    /** Upload sink: sends one slice, returns 0 to go on. */
    byte onUploadSlice(String key, String md5, String fileName, int size, int offset, byte[] slice, Object lock);

    /** "Use file" with the picked file's bytes. */
    void onDataReceived(String name, byte[] data);

    /** "Use file" with the picked file's path. */
    void onFilePicked(String url, String name, int size, long modified);
}
