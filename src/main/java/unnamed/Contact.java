package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A roster row: one contact of an IM account, or the peer of a community chat. Its data lives in a Store
 * shared by the rows that show the same contact under several groups.
 * <p>
 * Wire record (a field set as Dialogs.readFields reads it): 1 id, 2 nickname, 3 personal message (UTF-8),
 * 4 network (u8), 5 presence (u8: 0 offline or invisible, 1 online, 2 away, 3 busy), 6 flags (i32: 1 friend
 * request, 2 blocked), 7 features (i32: 1 group chat, 2 chat room, 4 picture, 8 file, 256 ping, 512 block;
 * on an account record 4096 My Profile page, 8192 settable status), 8 group names ('\n'-separated), 9 picture (PNG).
 * The compact form is u8 network and S id.
 */
public class Contact extends Entry implements Item {
    private static final int NUMBER = 10, FLAGS = 20, FEATURES = 21, GROUPS = 22, SESSION = 30, GROUP = 31,
            COMMUNITY = 32, PENDING = 33;
    private static final String[] PRESENCE = { "Offline", "Online", "Away", "Busy" };

    public Store store;

    public Contact() {
        this(new Store());
    }

    /** Another row of the same contact. */
    public Contact(Store store) {
        super(null, 2);
        this.store = store;
        setSelectable(true);
    }

    public Contact(InputStream in) throws IOException {
        this();
        Dialogs.readFields(in, this);
    }

    public void readField(byte tag, byte[] data) throws IOException {
        switch (tag) {
        case 1: case 2: case 3: setString((byte) (tag - 1), StringUtil.fromBytes(data)); break;
        case 4: case 5: setNumber((byte) (tag - 4), data == null ? 0 : data[0]); break;
        case 6: this.store.put(FLAGS, new Integer(data == null ? 0 : Dialogs.toInt(data))); break;
        case 7: this.store.put(FEATURES, new Integer(data == null ? 0 : Dialogs.toInt(data))); break;
        case 8: {
            Vector names = new Vector();
            String[] parts = StringUtil.split(StringUtil.fromBytes(data), "\n");
            for (int i = 0; i < parts.length; i++) {
                if (!StringUtil.isEmpty(parts[i])) {
                    names.addElement(parts[i]);
                }
            }
            this.store.put(GROUPS, names.isEmpty() ? null : names);
            break;
        }
        case 9: setPicture(data == null ? null : ImageLoader.loadImage(data)); break;
        default: super.readField(tag, data); break;
        }
    }

    public final void write(OutputStream out, int mode) throws IOException {
        Vector tags = new Vector();
        Vector values = new Vector();
        for (byte i = 0; i < 3; i++) {
            if (getString(i) != null) {
                tags.addElement(new Integer(i + 1));
                values.addElement(StringUtil.toBytes(getString(i)));
            }
        }
        tags.addElement(new Integer(4));
        values.addElement(new byte[] { getNumber((byte) 0) });
        tags.addElement(new Integer(5));
        values.addElement(new byte[] { getNumber((byte) 1) });
        tags.addElement(new Integer(6));
        values.addElement(intBytes(getInt(FLAGS)));
        Vector groups = getGroupNames();
        if (groups != null) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < groups.size(); i++) {
                b.append(i > 0 ? "\n" : "").append(groups.elementAt(i));
            }
            tags.addElement(new Integer(8));
            values.addElement(StringUtil.toBytes(b.toString()));
        }
        out.write(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            out.write(((Integer) tags.elementAt(i)).intValue());
            Dialogs.writeBlock(out, (byte[]) values.elementAt(i));
        }
    }

    public final void writeId(OutputStream out) throws IOException {
        out.write(getNumber((byte) 0));
        Dialogs.writeBytes(out, StringUtil.toBytes(StringUtil.nullToEmpty(getString((byte) 0))));
    }

    private static byte[] intBytes(int v) {
        return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
    }

    private int getInt(int slot) {
        Object o = this.store.get(slot);
        return o instanceof Integer ? ((Integer) o).intValue() : 0;
    }

    // ---- fields ----

    /** 0 the id (login), 1 the nickname, 2 the personal message. */
    public final String getString(byte slot) {
        return (String) this.store.get(slot);
    }

    public final void setString(byte slot, String s) {
        this.store.put(slot, s);
    }

    /** 0 the network (IMAccount id), 1 the presence. */
    public final byte getNumber(byte slot) {
        Object o = this.store.get(NUMBER + slot);
        return o instanceof Byte ? ((Byte) o).byteValue() : 0;
    }

    public final void setNumber(byte slot, byte value) {
        this.store.put(NUMBER + slot, new Byte(value));
    }

    /** Flag 0: a friend request waits on this contact; flag 1: the contact is blocked. */
    public final boolean hasFlag(byte flag) {
        return (getInt(FLAGS) & (1 << flag)) != 0;
    }

    public final void setFlag(byte flag, boolean on) {
        int f = getInt(FLAGS);
        this.store.put(FLAGS, new Integer(on ? f | (1 << flag) : f & ~(1 << flag)));
    }

    public final boolean hasFeature(int feature) {
        return (getInt(FEATURES) & feature) != 0;
    }

    public final boolean isGroupChat() {
        return hasFeature(1);
    }

    /** A chat room: no picture, file or ping, and its chat may always be ended. */
    public final boolean isReadOnly() {
        return hasFeature(2);
    }

    public final boolean isOnline() {
        return getNumber((byte) 1) != 0;
    }

    /** A row kept out of sight by a filter. */
    public final boolean isHidden() {
        return this.hidden;
    }

    /** The open request on this contact (a friend request waiting for an answer), or null. */
    public final Object getPending() {
        if (!hasFlag((byte) 0)) {
            this.store.put(PENDING, null);
            return null;
        }
        Object p = this.store.get(PENDING);
        if (p == null) {
            String id = getString((byte) 0);
            p = new Pending(id, StringUtil.replace(Strings.get("Friend request from %NAME%"), "%NAME%", id), null, this, 1);
            this.store.put(PENDING, p);
        }
        return p;
    }

    public final boolean isPending() {
        return getPending() != null;
    }

    public final Vector getGroupNames() {
        return (Vector) this.store.get(GROUPS);
    }

    public final Group getGroup() {
        return (Group) this.store.get(GROUP);
    }

    public final void setGroup(Group g) {
        this.store.put(GROUP, g);
    }

    public final Session getSession() {
        return (Session) this.store.get(SESSION);
    }

    public final void setSession(Session s) {
        this.store.put(SESSION, s);
    }

    /** The community profile of a community peer; null for an IM contact. */
    public final Object getProfile() {
        return this.store.get(COMMUNITY);
    }

    public final void setFeatures(int features) {
        this.store.put(FEATURES, new Integer(features));
    }

    public final void setProfile(Object profile) {
        this.store.put(COMMUNITY, profile);
    }

    public final Image getPicture() {
        return this.store.getImage((byte) 0);
    }

    public final void setPicture(Image image) {
        this.store.setImage((byte) 0, image);
    }

    /** The nickname when nicknames are shown and it is set, else the id. */
    public String getName() {
        String nick = getString((byte) 1);
        if (!StringUtil.isEmpty(nick) && (ContactListScreen.instance == null || ContactListScreen.instance.showNicknames)) {
            return nick;
        }
        return StringUtil.nullToEmpty(getString((byte) 0));
    }

    /** Takes the values of a newer record of this contact. */
    public final void merge(Contact c) {
        for (byte i = 0; i < 3; i++) {
            if (c.getString(i) != null) {
                setString(i, c.getString(i));
            }
        }
        setNumber((byte) 0, c.getNumber((byte) 0));
        setNumber((byte) 1, c.getNumber((byte) 1));
        this.store.put(FLAGS, new Integer(c.getInt(FLAGS)));
        this.store.put(FEATURES, new Integer(c.getInt(FEATURES)));
        if (c.getGroupNames() != null) {
            this.store.put(GROUPS, c.getGroupNames());
        }
        if (c.getPicture() != null) {
            setPicture(c.getPicture());
        }
    }

    /** The same id on the same network. */
    public final boolean matches(Contact c) {
        return c != null && c.getNumber((byte) 0) == getNumber((byte) 0)
                && StringUtil.equals(c.getString((byte) 0), getString((byte) 0), true);
    }

    /** Rows sort by the name shown. */
    public int compareTo(Item other) {
        return StringUtil.compare(getName().toLowerCase(), ((Contact) other).getName().toLowerCase());
    }

    // ---- the row ----

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        int left = x + this.x;
        int top = y + offsetY;
        int h = getHeight();
        Session s = getSession();
        Image icon = isGroupChat() ? Icons.groupChat : Icons.singleChat;
        icon = s != null ? s.getIcon() : isOnline() ? Icons.online(icon) : Icons.offline(icon);
        int tx = paintRowStart(g, left, top, focused, icon, 2);
        Font f = Icons.textFont;
        g.setFont(f);
        g.setColor(focused ? Theme.focusTextColor : Colors.TEXT);
        String text = getName();
        if (hasFlag((byte) 0)) {
            text = text + " (" + Strings.get("Friend request") + ")";
        } else if (hasFlag((byte) 1)) {
            text = text + " (" + Strings.get("Blocked") + ")";
        } else {
            byte p = getNumber((byte) 1);
            String msg = getString((byte) 2);
            text = text + " - " + Strings.get(PRESENCE[p >= 0 && p < 4 ? p : 0]) + (StringUtil.isEmpty(msg) ? "" : ": " + msg);
        }
        StringUtil.drawString(text, 0, text.length(), left + this.width - tx, g, tx, top + (h - f.getHeight()) / 2, 0);
    }
}
