package unnamed;

/** The owner of a Navigator's main page (the home screen). */
public interface HomepageListener {
    /** The main page was loaded; data are its raw bytes when the navigator keeps them, else null. */
    void onHomepageLoaded(Page page, byte[] data);

    void onRefreshRequest();

    void onSelect(String token);
}
