package unnamed;

/** Opens a URL in a Browser from a background thread (quick input). */
public final class UrlLoader implements Runnable {
    private Browser navigator;
    private String url, label;

    public UrlLoader(Browser navigator, String url, String label) {
        this.navigator = navigator;
        this.url = url;
        this.label = label;
    }

    public final void run() {
        if (!StringUtil.isEmpty(this.label)) {
            StatusBar.getInstance().setMessage(this.label);
        }
        this.navigator.open(null, this.url, 0, null);
    }
}
