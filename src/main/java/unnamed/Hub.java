package unnamed;

import Main.MORANGE;

import java.util.Vector;

/**
 * Service "CommunityInterface": what a chat with a community peer sends on service 14, type 1
 * [I peer id, B kind, D data]: kind 0 text, 2 picture, 4 typing (1 writing, 2 stopped), 5 end of chat ([1]).
 * Started when the link is up: it then asks the IM gateway for the user's accounts.
 */
public final class Hub implements CommunityService {
    private static Hub instance;

    public static synchronized Hub getInstance() {
        if (instance == null) {
            instance = new Hub();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = new Hub();
    }

    /** The link is up: fetch the IM accounts (each logged-in account then sends its roster). */
    public final void dispatchStart() {
        ChatClient.getInstance().refresh();
    }

    private static void send(Object peer, int kind, byte[] data) {
        Vector v = new Vector();
        v.addElement(new Integer(((CommunityProfile) peer).getId()));
        v.addElement(new Byte((byte) kind));
        v.addElement(data);
        ChatController.sendPacket((byte) 1, v, null, 0, null);
    }

    public final void sendText(Object peer, String message) {
        send(peer, 0, StringUtil.toBytes(message));
    }

    public final void sendPicture(Object peer, byte[] data) {
        send(peer, 2, data);
    }

    public final void sendAction(Object peer, byte action) {
        send(peer, 4, new byte[] { action });
    }

    /** A ping goes as the text the peer's chat shows for one. */
    public final void sendPing(Object peer) {
        send(peer, 0, StringUtil.toBytes(StringUtil.replace(Strings.get("%NAME% has pinged you."), "%NAME%",
                StringUtil.nullToEmpty(MORANGE.instance.account))));
    }

    public final void endChat(Object peer) {
        send(peer, 5, new byte[] { 1 });
    }

    public final void openProfile(Object profile) {
        TransferManager.startTransfer((CommunityProfile) profile);
    }

    /** The peer's profile: name and id. */
    public final void showPeerList(Object profile) {
        CommunityProfile p = (CommunityProfile) profile;
        AlertScreen.current.showMessage(Strings.get("Name") + ": " + p.getDisplayName() + "\n" + Strings.get("ID") + ": "
                + p.getName(), 1);
    }

    public final void runAction(Object profile, String tag) {
        MORANGE.openUrl(tag, profile);
    }
}
