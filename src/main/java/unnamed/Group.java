package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One IM account the user has (its own contact record), or a pseudo group of the chat list. Equal groups
 * have matching own contacts, so a Group made from a received record finds the logged-in account.
 */
public final class Group {
    public final Contact contact;
    public boolean offlineShown;
    public String url;
    public boolean online;
    private final int modes;

    /** A pseudo group with the given modes (-1: all). */
    public Group(int modes) {
        this.contact = null;
        this.modes = modes;
    }

    public Group(Contact own) {
        this.contact = own;
        this.modes = 0;
    }

    /** The network's icon. */
    public final Image getImage() {
        return this.contact == null ? null : IMAccount.get(this.contact.getNumber((byte) 0)).icon;
    }

    public final String getName() {
        if (this.contact == null) {
            return Strings.get("Chats");
        }
        return this.contact.getString((byte) 0) + " (" + IMAccount.get(this.contact.getNumber((byte) 0)).name + ")";
    }

    public final boolean isOnline() {
        return this.online;
    }

    /** 1: the account has a My Profile page; 2: its status can be set (features 4096, 8192 of its record). */
    public final boolean hasMode(int mode) {
        return this.contact == null ? (this.modes & mode) != 0 : this.contact.hasFeature(mode << 12);
    }

    public final boolean equals(Object o) {
        return o == this || (o instanceof Group && this.contact != null && this.contact.matches(((Group) o).contact));
    }

    public final int hashCode() {
        return this.contact == null ? 0 : StringUtil.nullToEmpty(this.contact.getString((byte) 0)).hashCode() + this.contact.getNumber((byte) 0);
    }
}
