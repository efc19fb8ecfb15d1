/*
 * Keeps one shared set of open chat Sessions and passes chat events on to them. getInstance
 * creates the single EventHub lazily. register and unregister keep each Session in the list at
 * most once. getSessions hands out a copy of the list. Each ChatInterface method sends its event
 * straight to the Session it is given.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** The open chats, and service "ChatInterface": what community traffic does to one of them. */
public final class EventHub implements ChatInterface {
    private static EventHub instance;
    private final Vector sessions = new Vector();

    /**
     * The method is synchronized so that two threads calling at once cannot each create an
     * instance.
     */
    public static synchronized EventHub getInstance() {
        if (instance == null) {
            instance = new EventHub();
        }
        return instance;
    }

    public final void register(Session s) {
        // The contains check stops a second register of the same Session from adding a duplicate
        // entry.
        if (!this.sessions.contains(s)) {
            this.sessions.addElement(s);
        }
    }

    public final void unregister(Session s) {
        this.sessions.removeElement(s);
    }

    /** A copy of the open chats. */
    public final Vector getSessions() {
        Vector v = new Vector();
        // Vector methods lock on the Vector itself, so holding that lock keeps any add or remove
        // out until the copy is done.
        synchronized (this.sessions) {
            for (int i = 0; i < this.sessions.size(); i++) {
                v.addElement(this.sessions.elementAt(i));
            }
        }
        return v;
    }

    public final void showAvatar(Session s, Image avatar) {
        s.setImage(avatar);
    }

    public final void setIcon(Session s, Image ownIcon) {
        // Unlike showAvatar, this writes the field directly and then calls refresh to redraw.
        s.image = ownIcon;
        s.refresh();
    }

    public final void appendText(Session s, String text) {
        s.onPeerMessage(text);
    }

    /**
     * The raw data bytes are not passed on; only the decoded image and its direction are.
     */
    public final void appendImage(Session s, Image image, byte[] data, boolean fromPeer) {
        s.onPicture(image, fromPeer);
    }

    public final void setTyping(Session s, byte status) {
        s.setTyping(status);
    }

    public final void onPeerLeft(Session s) {
        s.leave();
    }
}
