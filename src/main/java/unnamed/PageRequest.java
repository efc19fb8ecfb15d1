package unnamed;

/** A request built without a page on screen (HttpSender's posts, a load): its answer goes to the navigator's page. */
public final class PageRequest extends BrowserForm {
    public PageRequest(Navigator navigator) {
        super(navigator);
    }
}
