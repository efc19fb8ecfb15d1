/*
 * Keeps a process-wide registry of instant-messaging networks, each an IMAccount keyed by a byte
 * id with a display name, an icon and a small icon. init seeds the registry with built-in networks
 * whose icons come from bundled images. get returns a registered account, or registers an empty
 * one and fills it from the stored ACT<id> record; when no record is stored, it sends a request to
 * the server instead. update applies a server response, either creating the account or changing
 * it, and then rewrites that record.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An instant messaging network, identified by an id, with a name and
 * icons.
 */
public final class IMAccount {
    /**
     * The only identity key: equals and hashCode look at nothing else.
     */
    public byte       id;
    public String  name = "";
    /**
     * Holds the placeholder until setIcon receives a real image; within this class smallIcon is
     * set only together with icon, as a scaled copy of it.
     */
    public Image     icon = Icons.EMPTY;
    public Image    smallIcon = Icons.EMPTY;

    private IMAccount(byte id_) {
        id = id_;
    }

    private IMAccount(byte id_, String name_, Image icon_) {
        id = id_;
        name = StringUtil.nullToEmpty(name_);
        setIcon(icon_);
    }

    /**
     * Null or the placeholder leaves both icons unchanged, so a failed image load keeps whatever
     * icon the account already had.
     */
    private void setIcon(Image i) {
        // ignore null and placeholder
        if ((i != null) && (i != Icons.EMPTY)) {
            icon = i;
            smallIcon = Icons.small(icon);
        }
    }

    /**
     * Two accounts with the same id are equal even if their names or icons differ.
     */
    public final boolean equals(Object a) {
        if (a == this) {
            return true;
        }

        if (!(a instanceof IMAccount)) {
            return false;
        }

        if (id == ((IMAccount) a).id) {
            return true;
        }

        return false;
    }

    /**
     * Consistent with equals; a negative byte id gives a negative hash.
     */
    public final int hashCode() {
        return id;
    }

    ////////////////////////////////////////////////////////////////////
    // static methods, storage
    ////////////////////////////////////////////////////////////////////

    private static Vector accounts /* IMAccounts */= new Vector();

    /**
     * Scans in order and returns the first account with a matching id, or null when there is none.
     */
    private static IMAccount findAccount(byte id) {
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                IMAccount account = (IMAccount) accounts.elementAt(i);
                if (account.id == id) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Finds an IMAccount by id, or initiates loading if absent.
     */
    public static IMAccount get(byte id) {
        IMAccount acc = findAccount(id);
        if (acc != null) {
            return acc;
        }
        // The account is registered before loading, so later calls for the same id return this
        // object and do not repeat the storage read or the server request.
        acc = new IMAccount(id);
        accounts.addElement(acc);
        String filename = "ACT" + id;
        byte[] data = Storage.read(filename);
        if (data == null) {
            Vector params = new Vector();
            params.addElement(new Byte(id));
            // With no stored record, sends request code 18 with the id as its only parameter;
            // until data arrives the account keeps an empty name and the placeholder icons.
            ChatClient.getInstance().send((byte) 18, params, null, 0,
                    null);
        } else {
            // Record layout: a short at offset 0 gives the name length n, the name starts at
            // offset 2, and the image fills the remaining bytes. Example: 40 bytes with n = 6 give
            // a name at bytes 2 to 7 and a 32-byte image from offset 8.
            int off = Dialogs.readShort(data, 0);
            acc.name = StringUtil.decode(data, 2, off);
            acc.setIcon(ImageLoader.loadImageRange(data, 2 + off,
                    data.length - 2 - off));
        }
        return acc;
    }

    /**
     * Updates an account from a server response and stores it.
     */
    public static void update(Vector params) {
        // params must hold the id as a Byte, then the name, then the PNG bytes, in that order.
        byte id = ((Byte) params.elementAt(0)).byteValue();
        String name = (String) params.elementAt(1);
        byte[] png = (byte[]) params.elementAt(2);
        Image img = ImageLoader.loadImage(png);
        IMAccount acc;
        if ((acc = findAccount(id)) == null) {
            accounts.addElement(acc = new IMAccount(id, name, img));
        } else {
            acc.name = name;
            acc.setIcon(img);
        }
        // Stored under the same ACT<id> name that get reads; a failure here is only logged, and
        // the in-memory account is already updated.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            Dialogs.writeBlock(s, StringUtil.toBytes(acc.name));
            Dialogs.writeData(s, png);
            Storage.write("ACT" + acc.id, Dialogs.toBytes(s));
        } catch (Exception e) {
            MORANGE.log("OGPI: " + e);
        }
    }

    /**
     * Each entry is added as soon as it is built; if an image fails to load, the exception skips
     * the remaining entries while the earlier ones stay registered.
     */
    public static void init() {
        try {
            accounts.addElement(new IMAccount((byte) 1, Strings
                    .get("MSN"),
                    Image.createImage("/chat/msn.png")));
            accounts.addElement(new IMAccount((byte) 2, Strings
                    .get("Google Talk"),
                    Image.createImage("/chat/google.png")));
            accounts.addElement(new IMAccount((byte) 3, Strings
                    .get("Yahoo Messenger"),
                    Image.createImage("/chat/yahoo.png")));
            accounts.addElement(new IMAccount((byte) 4, Strings
                    .get("ICQ"), Image
                    .createImage("/chat/icq.png")));
            accounts.addElement(new IMAccount((byte) 5, Strings
                    .get("AOL Messenger"),
                    Image.createImage("/chat/aim.png")));
            accounts.addElement(new IMAccount((byte) 10, Strings
                    .get("Facebook IM"),
                    Image.createImage("/chat/fb.png")));
        } catch (Exception e) {
            MORANGE.log("IBIAT: " + e);
        }
    }

}
