package unnamed;

/** Names for uploads: a new id each time. */
public final class IdGenerator {
    public static String next() {
        return Dialogs.createRequestId();
    }
}
