package unnamed;

/** A file transfer shown in a chat (FileSender sending, ActionItem receiving). */
public interface TransferItem {
    /** Aborts the transfer and tells the peer (code 5). */
    void cancel();

    /** Offers the transfer's current actions. */
    void showActions();
}
