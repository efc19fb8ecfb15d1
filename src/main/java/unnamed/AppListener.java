package unnamed;

/** Told when the app comes to the front (logged in, resumed) and when it leaves it. */
public interface AppListener {
    void onShow();

    void onHide();
}
