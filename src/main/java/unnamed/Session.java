/*
 * Holds one conversation with one contact: a ChatScreen transcript, unread state, and the routes
 * for outgoing messages, actions, pings, pictures and files. The constructor links the session to
 * its contact, the contact list and the event hub, and release undoes those links in a fixed
 * order, finally setting contact to null. Incoming text goes through onMessage or onPeerMessage,
 * which post to the transcript, mark the session unread when it is not on screen, and then call
 * notifyUser. Outgoing calls go through the community service when the contact has a profile;
 * otherwise they go as ChatClient requests built from the contact and its group. Picture and file
 * uploads register this session as the connection callback, and onResult then sends the returned
 * name as a message.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One conversation with one {@link Contact}: the {@link ChatScreen}
 * transcript and the actions sent to the contact (messages, pings,
 * pictures, files, typing).
 */
public final class Session implements Callback, Navigable, NavListener {
    public Contact        contact;
    public ChatScreen             chat;
    /**
     * True while the session has unread messages; it chooses the unread icon and membership of the
     * contact list's message list.
     */
    private boolean        active = false;
    /**
     * These three fields and lastTime are rewritten on each incoming message; lastLine is "sender:
     * text".
     */
    public String         lastLine;
    public String         lastText;
    public long           lastTime = System.currentTimeMillis();
    /**
     * Used by getPicture only when the contact has no group.
     */
    public Image          image;

    /**
     * The contact's back-link to this session is set before the session is registered, so the list
     * and hub meet a session that is already linked.
     */
    public Session(Contact con) {
        contact = con;
        chat = new ChatScreen(this);
        contact.setSession(this);
        ContactListScreen.getInstance().addChatItem(this);
        EventHub.getInstance().register(this);
        // Only in connection mode 1 is the open counted; release makes the matching sessionClosed
        // call under the same test.
        if (MORANGE.instance.connection.getMode() == 1) {
            MORANGE.instance.connection.sessionOpened();
        }
    }

    /**
     * Keeps the contact list's message list in step with the flag: added when unread, removed when
     * read.
     */
    public final void setActive(boolean b) {
        active = b;
        if (active) {
            ContactListScreen.getInstance().addMessage(this);
        } else {
            ContactListScreen.getInstance().removeMessage(this);
        }
    }

    public final void setLocalName(String name) {
        chat.localName = name;
    }

    /**
     * Posts a system line stamped with the current time; the looked-up service is discarded.
     */
    private void announceStart() {

        chat.postMessage(ChatScreen.SYSTEM_SENDER,
                Strings.get("Started at")
                        + ": "
                        + TimeFormatter.format(System.currentTimeMillis()), null,
                null, null);

        // the returned service is not used here
        ServiceRegistry.lookup("CommunityInterface");
    }

    public final void onOpen() {
        if (contact.isOnline()) {
            announceStart();
        }
    }

    /**
     * Tear-down order matters: the session leaves the hub and the list and disposes its screen
     * before the contact is detached, and contact is cleared last. After this call contact is
     * null, so methods that use contact without a check, such as sendMessage, must not be called.
     */
    public final void release() {

        {
            if (MORANGE.instance.connection.getMode() == 1) {
                MORANGE.instance.connection.sessionClosed();
            }
        }

        EventHub.getInstance().unregister(this);
        ContactListScreen.getInstance().removeChatItem(this);
        ContactListScreen.getInstance().removeMessage(this);
        chat.dispose();
        if (contact != null) {
            if (contact.getProfile() != null) {
                ContactListScreen.getInstance().removeEntry(contact);
            }
            contact.setSession(null);
        }
        CommunityService community = (CommunityService) ServiceRegistry
                .lookup("CommunityInterface");
        if (community != null) {
            if (contact != null && contact.getProfile() != null) {
                community.endChat(contact.getProfile());
            }
        }
        // Keeps the contact so releaseContact still receives it after the field is cleared.
        Contact old = contact;
        contact = null;
        ContactListScreen.getInstance().releaseContact(old);
    }

    public final void close() {
        chat.close();
    }

    /**
     * Unread beats online, which beats offline; the base icon depends on whether the contact is a
     * group chat.
     */
    public final Image getIcon() {
        Object icon = (contact != null && contact.isGroupChat()) ? Icons.groupChat:Icons.singleChat;
        if (active) {
            return Icons.unread(icon);
        } else if ((contact != null) && contact.isOnline()) {
            return Icons.online(icon);
        }
        return Icons.offline(icon);
    }

    /**
     * For a grouped contact, the group's own contact supplies the picture; otherwise the session's
     * image field does.
     */
    public final Image getPicture() {
        Contact con;
        Group group;
        if (((con = contact) != null)
                && ((group = con.getGroup()) != null)) {
            return group.contact.getPicture();
        }
        return image;
    }

    public final Contact getPeer() {
        Group group;
        if ((contact != null)
                && ((group = contact.getGroup()) != null)) {
            return group.contact;
        }
        return null;
    }

    public final void refresh() {
        chat.refreshMessages();
    }

    /**
     * Stores the picture on the contact, not in the image field, then redraws the transcript.
     */
    public final void setImage(Image img) {
        Contact con;
        if ((con = contact) != null) {
            con.setPicture(img);
        }
        chat.refreshMessages();
    }

    /**
     * With a profile, slot 1 of the contact becomes 1 when online and 0 when offline. The chat
     * hooks run only on a change, so repeated reports of the same state post nothing.
     */
    public final void updatePresence(boolean online) {
        Contact con;
        if (((con = contact) != null)
                && (con.getProfile() != null)) {
            con.setNumber((byte) 1,
                    (online ? (byte) 1:(byte) 0));
        }
        if (online && !chat.online) {
            chat.onPeerOnline();
        } else if (!online && chat.online) {
            chat.onPeerOffline();
        }
    }

    public final void syncPeerName() {
        chat.setPeerName(contact.getName());
    }

    public final void onMessage(String sender, String text) {
        lastTime = System.currentTimeMillis();
        lastText = text;
        lastLine = sender + ": " + text;

        chat.postMessage(sender, text, null, null, null);
        // Marked unread when the chat is not visible or the main screen is hidden.
        if (!chat.isVisible() || ((MORANGE.screen != null) && !MORANGE.screen.isVisible())) {
            setActive(true);
        }

        notifyUser(sender, text);
    }

    public final void postSystem(String text, int property) {
        chat.postMessage(ChatScreen.SYSTEM_SENDER, text, property, null, null);
    }

    /**
     * Group chats never notify. Three separate tests follow: the alert bar appears when neither
     * the chat nor the contact list is shown; the tone plays when the app is hidden or no chat is
     * shown; the message bar appears when the app is hidden or neither screen is shown. Example:
     * with the app visible and the contact list open, only the tone plays.
     */
    public final void notifyUser(String sender, String text) {
        if (contact.isGroupChat()) {
            return;
        }

        boolean hidden = ((MORANGE.screen != null)
                && (!MORANGE.screen.isVisible()));
        boolean chatShown = (AlertScreen.current instanceof ChatScreen);
        boolean listShown = ContactListScreen.getInstance().isShowing();
        if (!chatShown && !listShown) {
            AlertBar.getInstance().addAlert(
                    ContactListScreen.getInstance(),
                    Strings.get(AlertScreen.touchScreen ? "Click here to view."
                            : "Press # to view."), false);
        }

        if (hidden || !chatShown) {
            // The last argument is the message sound only when vibrate is set, otherwise null.
            MORANGE.instance.alert(ChatClient.messageTone,
                    MORANGE.alertTone,
                    MORANGE.alertLight, MORANGE.alertVolume,
                    (MORANGE.vibrate ? ChatClient.messageSound : null));
        }

        if (hidden || (!chatShown && !listShown)) {
            MessageBar.getInstance().show(
                    Strings.get("From") + ": " + sender,
                    text, this);
        }

    }

    public final void onPeerMessage(String msg) {
        lastTime = System.currentTimeMillis();
        lastText = msg;
        lastLine = contact.getName() + ": " + msg;

        // The first message in an empty transcript is preceded by the start line.
        if (chat.items.isEmpty()) {
            announceStart();
        }
        chat.postMessage(contact.getName(), msg,
                contact.getPicture(), contact, null);
        if (!chat.isVisible()
                || ((MORANGE.screen != null) && !MORANGE.screen
                        .isVisible())) {
            setActive(true);
        }

        notifyUser(contact.getName(), msg);
    }

    /**
     * An empty sender marks the line as the user's own.
     */
    private void postLocal(String text) {
        chat
                .postMessage("", text, getPicture(),
                        getPeer(), null);
    }

    public final void onPicture(Image image, boolean fromPeer) {
        if (fromPeer) {
            // A picture from the peer first posts a notice line, which also runs the unread and
            // notify steps of onPeerMessage.
            onPeerMessage(Strings.get("Received picture:"));
        }
        chat.insertBeforeAnchor(new ImageItem(
                chat, image, 0, null, ChatScreen.defaultLayout()));
    }

    public final void leave() {
        setActive(false);
        chat.onLeft();
    }

    /**
     * With a profile, the action goes to the community service and is dropped if that service is
     * absent; otherwise it goes as request 21 with the group, the action and the contact.
     */
    public final void sendAction(byte action) {
        if (contact.getProfile() != null) {
            CommunityService community = (CommunityService) ServiceRegistry.lookup("CommunityInterface");
            if (community != null) {
                community.sendAction(contact.getProfile(), action);
            }
        } else {
            Vector params = new Vector();
            params.addElement(contact.getGroup());
            params.addElement(new Byte(action));
            params.addElement(contact);
            ChatClient
                    .getInstance().send((byte) 21, params, null, 0,
                            null);
        }
    }

    /**
     * Only status 1 shows typing; any other value hides it.
     */
    public final void setTyping(byte status) {
        chat.setTypingActive(status == (byte) 1);
    }

    public final void onPinged() {

        onPeerMessage(StringUtil.replace(Strings.get("%NAME% has pinged you."),
                "%NAME%", contact.getName()));
        MORANGE.instance.alert(ChatClient.messageTone,
                MORANGE.alertTone,
                MORANGE.alertLight,
                MORANGE.alertVolume, (MORANGE.vibrate ? ChatClient.messageSound : null));

    }

    /**
     * Without a profile, the contact must belong to a group, since the group's contact is the
     * first parameter.
     */
    public final void sendMessage(String msg) {
        if (contact.getProfile() != null) {
            CommunityService community = (CommunityService) ServiceRegistry
                    .lookup("CommunityInterface");
            if (community != null) {
                community.sendText(contact.getProfile(), msg);
            }
        } else {
            Vector params = new Vector();
            params.addElement(contact.getGroup().contact);
            params.addElement(contact);
            params.addElement(msg);
            ChatClient
                    .getInstance().send((byte) 1, params, null, 0,
                            null);
        }
    }

    /**
     * Only the ChatClient route echoes the ping into the transcript.
     */
    public final void pingContact() {
        if (contact.getProfile() != null) {
            CommunityService community = (CommunityService) ServiceRegistry.lookup("CommunityInterface");
            if (community != null) {
                community.sendPing(contact.getProfile());
            }
        } else {
            Vector params = new Vector();
            params.addElement(contact.getGroup());
            params.addElement(contact);
            ChatClient.getInstance().send((byte) 28, params, null, 0, null);
            postLocal(StringUtil.replace(Strings.get("You have pinged %NAME%."),
                    "%NAME%", contact.getName()));
        }
    }

    /**
     * On the community route the picture is sent first and then echoed. On the other route it is
     * echoed before upload as packet type 7 with a fresh id and the PNG bytes, and onResult
     * completes it by sending the returned name.
     */
    public final void sendPicture(byte[] png, Image image) {
        if (contact.getProfile() != null) {
            CommunityService community = (CommunityService) ServiceRegistry
                    .lookup("CommunityInterface");
            if (community != null) {
                community.sendPicture(contact.getProfile(), png);
            }
            postLocal(Strings.get("Sent picture:"));
            chat.insertBeforeAnchor(new ImageItem(
                    chat, image, 0, null, ChatScreen.defaultLayout()));
        } else {
            postLocal(Strings.get("Sending picture") + "...");
            chat.insertBeforeAnchor(new ImageItem(
                    chat, image, 0, null, ChatScreen.defaultLayout()));

            Vector params = new Vector();
            params.addElement(IdGenerator.next());
            params.addElement(png);
            String transid = Dialogs.createRequestId();
            MORANGE.instance.connection.callbacks.register(transid, this);
            MORANGE.instance.connection.send(transid,
                    ServerConnection.ACCOUNT, 0, new Packet().build(
                            (byte) 7, params), null);
        }
    }

    /**
     * The upload carries the text after the last dot as its type. Example: "photo.jpg" has its dot
     * at 5, giving "jpg"; "README" has none (-1), giving "".
     */
    public final void sendFile(byte[] body, String name) {
        postLocal(Strings.get("Sending")
                + " "
                + name + "...");
        Vector params = new Vector();
        int off = name.lastIndexOf('.');
        String type = ((StringUtil.isEmpty(name)) || (off < 0) || (off >= name
                .length())) ? "" : name.substring(off + 1);
        params.addElement(type);
        params.addElement(body);
        String transid = Dialogs.createRequestId();
        MORANGE.instance.connection.callbacks.register(transid, this);
        MORANGE.instance.connection.send(transid,
                ServerConnection.ACCOUNT, 0, new Packet().build(
                        (byte) 7, params), null);
    }

    /**
     * Handles replies to the uploads in sendPicture and sendFile: for type 7 the first value is a
     * name, which is sent to the contact and echoed locally.
     */
    public final void onResult(Packet result) {
        if (result.type == 7) {
            String name = (String) result.values.elementAt(0);
            sendMessage(name);
            postLocal(name);
        }
    }

    /**
     * The selected state is ignored; the icon reflects only unread and presence.
     */
    public final Image getImage(boolean selected) {
        return getIcon();
    }

    /** Brings the chat to the front; its messages count as read. */
    public final void show() {
        chat.show();
        setActive(false);
    }

    /**
     * Runs show, so activating the session also marks it read.
     */
    public final void execute() {
        show();
    }

    /** The colour of the user's own lines: 0, the default. */
    public final int getMessageColor() {
        return 0;
    }
}
