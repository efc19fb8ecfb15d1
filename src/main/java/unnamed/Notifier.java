package unnamed;

import java.util.Vector;

/** Counts the chats with unread messages in the app's title (shown by the phone's task list). */
public final class Notifier {
    private static final Notifier instance = new Notifier();
    private final Vector unread = new Vector();

    public static Notifier getInstance() {
        return instance;
    }

    public final void notifyChat(Session s) {
        if (!this.unread.contains(s)) {
            this.unread.addElement(s);
        }
        show();
    }

    public final void clear() {
        this.unread.removeAllElements();
        show();
    }

    private void show() {
        if (AlertScreen.canvas != null) {
            int n = this.unread.size();
            AlertScreen.canvas.setTitle(n == 0 ? null : "(" + n + ") " + Strings.get("Chat"));
        }
    }
}
