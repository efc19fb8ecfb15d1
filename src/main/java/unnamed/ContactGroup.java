/*
 * A roster header row for one named group of one IM account, drawn as a filled bar with the name.
 * Headers live in a static registry, found by name together with the account Group, so each
 * account has its own header per name. The list screen registers new headers, merges pushed copies
 * into existing ones and uses compare to keep headers in name order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A roster group of one IM account, shown as a header row above its contacts; on the wire a Contact record whose id is the name. */
public final class ContactGroup extends Contact {
    /**
     * Every header ever registered, for all accounts; find scans it under its own lock.
     */
    private static final Vector groups = new Vector();

    public String name;

    /**
     * The account is kept in the shared Store as the group, which find compares by identity.
     */
    public ContactGroup(Group account, String name, Object unused) {
        this.name = name;
        setString((byte) 0, name);
        setGroup(account);
        setSelectable(false);
    }

    public ContactGroup(InputStream in) throws IOException {
        super(in);
        this.name = getString((byte) 0);
        setSelectable(false);
    }

    /**
     * Returns null when no header of that name belongs to that account.
     */
    public static ContactGroup find(String name, Group account) {
        synchronized (groups) {
            for (int i = 0; i < groups.size(); i++) {
                ContactGroup g = (ContactGroup) groups.elementAt(i);
                if (StringUtil.equals(g.name, name, false) && g.getGroup() == account) {
                    return g;
                }
            }
        }
        return null;
    }

    public static void register(ContactGroup g) {
        groups.addElement(g);
    }

    public final void merge(ContactGroup g) {
        super.merge(g);
    }

    /**
     * The list screen inserts a header before the first one for which this is zero or more.
     */
    public final int compare(ContactGroup g) {
        return StringUtil.compare(this.name, g.name);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Fills the whole row with the bar color and draws the name at the left, centered vertically.
     */
    public final void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        int top = y + offsetY;
        g.setColor(Theme.barBackground);
        g.fillRect(x + this.x, top, this.width, getHeight());
        Font f = Icons.titleFont;
        g.setFont(f);
        g.setColor(Theme.barForeground);
        g.drawString(StringUtil.nullToEmpty(this.name), x + this.x + 2, top + (getHeight() - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
