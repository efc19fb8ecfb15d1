package unnamed;

/** The status line of the page on screen (drawn in the soft-key bar, so it takes no room of its own). */
public final class StatusBar {
    private static final StatusBar instance = new StatusBar();

    public static StatusBar getInstance() {
        return instance;
    }

    public static int getHeight() {
        return 0;
    }

    /** Shows text in the status line of the current screen; null clears it. */
    public final void setMessage(String text) {
        AlertScreen s = AlertScreen.current;
        if (s != null) {
            s.setStatus(text);
        }
    }
}
