package unnamed;

import java.util.Hashtable;

/**
 * A "moim:" link that opens a list screen (as "moim:ShowAllContacts" the chat list); screen is where it was
 * opened from.
 */
public final class Route implements UrlHandler {
    private static final Hashtable routes = new Hashtable();
    private static final Route dispatcher = new Route(null);

    public OwnerScreen screen;
    private final ContactListScreen target;

    private Route(ContactListScreen target) {
        this.target = target;
    }

    public static void register(String url, ContactListScreen target) {
        routes.put(url, new Route(target));
        ItemForm.registerHandler(url.substring(0, url.indexOf(':')), dispatcher);
    }

    /** Opens the screen of a registered link; other links are not this handler's. */
    public final boolean handleNative(String url) {
        int q = url.indexOf('?');
        Route r = (Route) routes.get(q < 0 ? url : url.substring(0, q));
        if (r == null) {
            return false;
        }
        if (AlertScreen.current != r.target) {
            r.screen = new OwnerScreen(AlertScreen.current);
        }
        r.target.attachRoute(r);
        r.target.onResume();
        r.target.show();
        return true;
    }
}
