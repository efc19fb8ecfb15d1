package unnamed;

public interface UrlHandler {
    /** Handles url (for instance "native:http://..."); false if it is not one of its own. */
    boolean handleNative(String url);
}
