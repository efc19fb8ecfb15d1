package unnamed;

import Main.MORANGE;

/** The link side of a Navigator: the connection its requests travel on, and requests built off screen. */
public abstract class Browser {
    public ServerConnection connection = MORANGE.instance.connection;

    /** A request whose answer replaces the page on screen. */
    public final PageRequest newRequest() {
        return new PageRequest((Navigator) this);
    }

    public abstract void submit(BrowserForm form);

    public abstract void open(BrowserForm from, String url, int flags, byte[] post);
}
