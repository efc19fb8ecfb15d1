/*
 * A timer task that every half second repaints the current screen when it is a registered chat,
 * and drops each chat whose typing bar no longer shows. register and unregister repaint at once.
 * start can run only once, because a TimerTask can be scheduled only once.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/** Repaints the chats that show "is typing..." until their typing bar times out. */
public final class TypingTicker extends TimerTask {
    private final Vector screens = new Vector();

    public final void start() {
        new Timer().schedule(this, 500, 500);
    }

    public final void register(ChatScreen s) {
        if (!this.screens.contains(s)) {
            this.screens.addElement(s);
        }
        AlertScreen.refresh();
    }

    public final void unregister(ChatScreen s) {
        this.screens.removeElement(s);
        AlertScreen.refresh();
    }

    public final void run() {
        // The loop walks backwards so that a removal does not skip the next element. A chat
        // removed here still gets one more repaint if it is current, which clears its bar.
        for (int i = this.screens.size() - 1; i >= 0; i--) {
            ChatScreen s = (ChatScreen) this.screens.elementAt(i);
            if (!s.isTypingVisible()) {
                this.screens.removeElement(s);
            }
            if (AlertScreen.current == s) {
                AlertScreen.refresh();
            }
        }
    }
}
