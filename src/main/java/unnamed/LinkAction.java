package unnamed;

/** One of a page's actions (the header's tag 7): a label and the URL it opens. */
public final class LinkAction {
    public String label, url, target;

    public LinkAction(String label, String url) {
        this.label = label;
        this.url = url;
    }
}
