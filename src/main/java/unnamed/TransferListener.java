package unnamed;

/** The callbacks of a transfer: data to send, progress, records and events. */
public interface TransferListener {
    byte[] getData(int key, int pos, Object host, int[] out);

    void onProgress(String title, String msg, int progress, long totalBytes);

    byte onRecord(String title, String message, String type, int id, int slotNo, byte[] data, Object open);

    void onEvent(String event, String data, byte signal);
}
