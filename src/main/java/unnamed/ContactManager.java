package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** The community profiles met in this run, by id, and the chats opened with them. */
public final class ContactManager {
    private static ContactManager instance;
    private final Hashtable profiles = new Hashtable();
    private Image icon;

    public static void init() {
        instance = new ContactManager();
    }

    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public final CommunityProfile getProfile(int id) {
        return (CommunityProfile) this.profiles.get(new Integer(id));
    }

    public final void addProfile(CommunityProfile p) {
        this.profiles.put(new Integer(p.getId()), p);
    }

    /** Keeps p and asks the server for its avatar (the reply 28 carries p as its context). */
    public final void saveProfile(CommunityProfile p) {
        addProfile(p);
        Vector v = new Vector();
        v.addElement(new Integer(p.getId()));
        v.addElement(new Short((short) 32));
        v.addElement(new Short((short) 0));
        ChatController.sendPacket((byte) 28, v, Dialogs.createRequestId(), 0, p);
    }

    /** Opens the chat with p unless it is open; show brings it to the front, active marks it unread. */
    public final void openChat(CommunityProfile p, boolean show, boolean active) {
        Session s = p.getSession();
        if (s == null) {
            s = new Session(p.getContact());
            s.onOpen();
            if (this.icon != null) {
                s.image = this.icon;
            }
        }
        if (show) {
            s.show();
        }
        if (active) {
            s.setActive(true);
        }
    }

    /** The avatar of p changed: its chat shows the new one. */
    public final void updateProfile(CommunityProfile p) {
        Session s = p.getSession();
        ChatInterface ui = (ChatInterface) ServiceRegistry.lookup("ChatInterface");
        if (s != null && ui != null && p.getAvatar() != null) {
            ui.showAvatar(s, p.getAvatar());
        }
    }

    /** The user's own community icon: every open community chat shows it. */
    public final void setIcon(Image icon) {
        this.icon = icon;
        ChatInterface ui = (ChatInterface) ServiceRegistry.lookup("ChatInterface");
        Vector open = EventHub.getInstance().getSessions();
        for (int i = 0; ui != null && i < open.size(); i++) {
            Session s = (Session) open.elementAt(i);
            if (s.contact != null && s.contact.getProfile() != null) {
                ui.setIcon(s, icon);
            }
        }
    }
}
