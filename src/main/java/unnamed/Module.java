package unnamed;

/** A part of the app that starts its traffic when the link is up and follows its screen. */
public interface Module {
    void requestData();

    void onShow();

    void onHide();

    void onTitle(String title);
}
