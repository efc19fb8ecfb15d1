package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A member of the community (service 14). On the wire (pushes 9 and 35): i32 id, S name, S display name,
 * u8 flag 1 (1 = announce when online); as a String (message kind 3) the same fields separated by '\n'.
 * data: flag 1 as above, image 0 the avatar.
 */
public final class CommunityProfile {
    public Store data = new Store();
    private int id;
    private String name, displayName;
    private Contact contact;

    public CommunityProfile(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public CommunityProfile(InputStream in) throws IOException {
        this.id = Dialogs.readInt(in);
        this.name = StringUtil.fromBytes(Dialogs.readBytes(in));
        this.displayName = StringUtil.fromBytes(Dialogs.readBytes(in));
        this.data.setFlag((byte) 1, (byte) in.read());
    }

    public CommunityProfile(String serialized) {
        String[] fields = StringUtil.split(serialized, "\n");
        this.id = StringUtil.parseInt(fields[0], 10, 0);
        this.name = fields.length > 1 ? fields[1] : null;
        this.displayName = fields.length > 2 ? fields[2] : null;
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    /** The name shown in a chat: the display name, else the name. */
    public final String getDisplayName() {
        return StringUtil.isEmpty(this.displayName) ? StringUtil.nullToEmpty(this.name) : this.displayName;
    }

    public final Image getAvatar() {
        return this.data.getImage((byte) 0);
    }

    /** Takes the newer values of other (a pushed copy of this profile). */
    public final void merge(CommunityProfile other) {
        if (!StringUtil.isEmpty(other.name)) {
            this.name = other.name;
        }
        if (!StringUtil.isEmpty(other.displayName)) {
            this.displayName = other.displayName;
        }
        this.data.merge(other.data);
        if (this.contact != null) {
            this.contact.setString((byte) 1, getDisplayName());
        }
    }

    /** A profile that can take part in a chat and receive files: it has an id and a name. */
    public final boolean isValid() {
        return this.id != 0 && !StringUtil.isEmpty(this.name);
    }

    /** The roster contact of this profile's chat, made on first use. */
    public final Contact getContact() {
        if (this.contact == null) {
            Contact c = new Contact();
            c.setString((byte) 0, this.name);
            c.setString((byte) 1, getDisplayName());
            c.setNumber((byte) 1, (byte) 1);
            c.setFeatures(8); // files go to community peers through TransferManager
            c.setProfile(this);
            this.contact = c;
            ContactListScreen.getInstance().addItem(c); // a row of the chat list while its chat is open
        }
        return this.contact;
    }

    /** The open chat with this profile, or null. */
    public final Session getSession() {
        return this.contact == null ? null : this.contact.getSession();
    }
}
