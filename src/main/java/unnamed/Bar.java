package unnamed;

/** A strip of alert rows drawn over the screens; opened as a screen it lists every row. */
public class Bar extends ItemForm {
    public String headerText;
    public Object header, footer;
    public boolean autoHide;

    public Bar(String title, int mode) {
        super(title, null, true);
    }

    /** The strip is hidden while the bar itself is the screen shown. */
    public final boolean isHidden() {
        return AlertScreen.current == this;
    }

    /** The combined "N alerts" row was chosen: list all alerts. */
    public void onDismissAll() {
        show();
    }
}
