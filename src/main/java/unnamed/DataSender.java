package unnamed;

/** Posts data to the server's pages. */
public interface DataSender {
    void post(byte[] data, String postType);

    void postContacts(byte[] data);

    void postNamedSnapshot(String title, byte[] data);
}
