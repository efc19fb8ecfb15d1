/*
 * Shows one chat session as a scrolling transcript. Each posted message becomes one MessageItem
 * per text line, inserted just before an anchor line item, and the transcript is trimmed to 300
 * items. A selectable typing bar opens a write box. Outgoing text, pictures and files go to the
 * Session, while the peer's arrival, departure and typing state come back through onPeerOnline,
 * onPeerOffline, onLeft and setTypingActive. With more than one chat open, a session bar of tabs
 * runs along the bottom, and left/right keys or taps on it switch chats through ContactListScreen.
 * The exchanged flag and any remaining transfer lines decide whether closing the screen also drops
 * the session.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatScreen extends ItemForm implements CommandHandler, TextReceiver, PictureReceiver, FileCallback {
    /**
     * Sentinel compared by reference in postMessage: its lines get no name and a default color of
     * 34816, and they never set the exchanged flag.
     */
    public static final Object SYSTEM_SENDER = new Object();
    /**
     * Label for senders that are not Strings; it is reversed when FormItem.rtl is set, and it is
     * read once at class load.
     */
    public static final String DIRECTION_MARK = FormItem.rtl ? " < " : " > ";

    private static Command CMD_WRITE = new MenuCommand("Write", Command.SCREEN, 0);
    private static Command CMD_SEND_PICTURE = new MenuCommand("Send a picture", Command.SCREEN, 1);
    private static Command CMD_SEND_FILE = new MenuCommand("Send a file", Command.SCREEN, 2);
    private static Command CMD_SEND_PING = new MenuCommand("Send ping", Command.SCREEN, 3);
    private static Command CMD_SMILEYS = new MenuCommand("Smileys", Command.SCREEN, 4);
    private static Command CMD_COMMON_PHRASES = new MenuCommand("Common phrases", Command.SCREEN, 5);
    private static Command CMD_JUMP_BOTTOM = new MenuCommand("Jump to bottom", Command.SCREEN, 6);
    /**
     * End chat sits one priority step below Back, and the separator one step below End chat, so
     * both keep fixed offsets from Back.
     */
    private static Command CMD_END_CHAT = new MenuCommand("End chat", Command.SCREEN, ChatScreen.CMD_BACK.getPriority() - 1);
    private static Command CMD_SEPARATOR = new MenuCommand("-", Command.SCREEN, CMD_END_CHAT.getPriority() - 1);
    private static Command CMD_USERS = new MenuCommand("User(s)", Command.SCREEN, 7);
    /**
     * Holds the peer-supplied commands from setPeerCommands; buildMenu appends its sub-items to
     * the menu under the same lock.
     */
    private MenuCommand moreCommand = new MenuCommand(0, "More", Command.SCREEN, 60, null);
    /**
     * Offered only by the unfinished-transfer question in onCommand; Yes leads to leave.
     */
    private MenuCommand yesCommand = new MenuCommand(0, "Yes", Command.SCREEN, 1, null);
    private MenuCommand noCommand = new MenuCommand(0, "No", Command.SCREEN, 2, null);

    private Session session;
    /**
     * Set once any non-system message is posted or text is sent; together with transfer lines it
     * keeps close from dropping the session.
     */
    private boolean exchanged = false;
    /**
     * Message lines are inserted just before this line, and insertAfterAnchor puts items just
     * after it.
     */
    private FormItem anchorItem;
    private FormItem typingBar;
    /**
     * 0 when nothing is awaited, 1 after Send a picture, 2 after Send a file; onDataReceived
     * routes data by it and cancelPending resets it.
     */
    private byte pendingAction = 0;
    /**
     * Non-null while a write box is open; deactivate, sendText and cancelPending each send action
     * 2 when they drop it.
     */
    private TextBox writeBox;
    private String typingText = null;
    /**
     * Set by onLeft; makes close drop the session even after an exchange.
     */
    public boolean leaveRequested = false;
    public boolean online = true;
    private static Command CMD_CAMERA_SETTINGS = new MenuCommand(0, "Camera settings", Command.SCREEN, 0, null);
    public String localName;
    /**
     * Milliseconds the typing bar stays visible after the last typing signal; a non-numeric
     * setting throws during class initialization.
     */
    private static final int TYPING_TIMEOUT = Integer.parseInt(MORANGE.instance.getSetting("TypingTimeout", "5000"));
    private int typingTextWidth = 0;
    private long lastTypingTime = 0L;
    /**
     * One ticker shared by every chat screen, started by the static block when the class loads.
     */
    private static final TypingTicker typingTicker = new TypingTicker();
    private final ContactListScreen chatList = ContactListScreen.getInstance();
    static {
    typingTicker.start();
}

/**
 * Builds the typing text and its pixel width once for paint, adds the anchor line and then the
 * typing bar, and sets the online state. anchorItem must be set before messages arrive, since the
 * insertBeforeAnchor override falls back to ItemForm while it is null.
 */
public ChatScreen(Session session) {
    super(session.contact.getName(), session.getIcon(), true);
    super.autoSelect = false;
    typingText = StringUtil.replace(Strings.get("%NAME% is typing..."), "%NAME%", session.contact.getName());
    typingTextWidth = Icons.font.stringWidth(typingText);
    this.session = session;
    anchorItem = super.insertBeforeAnchor(new LineItem(this, 3));
    typingBar = new ImageItem(this, (Image) null);
    ((ImageItem) typingBar).isTypingBar = true;
    typingBar.setSelectable(true);
    super.insertBeforeAnchor(typingBar);
    refreshStatus();
}

/**
 * False only when a selectable item other than the typing bar is selected, so the action key then
 * belongs to that item; with nothing selected it is true.
 */
private boolean canWriteNow() {
    FormItem item;
    if((item = selectedItem()) != null && isSelectable(item) && (item != typingBar || !isSelectable(typingBar))) {
        return false;
    } else {
        return true;
    }
}

/**
 * Replaces the More sub-commands with the given list. Each element must be a MenuCommand with a
 * String target, or a ClassCastException follows. Users is appended unless a target starts with
 * mochatroom:ShowPeerList. A null list keeps the previous commands.
 */
public final synchronized void setPeerCommands(Vector commands) {
    if(commands == null) {
        return;
    } else {
        synchronized(moreCommand) {
            moreCommand.clear();
            boolean shouldShowMenu = true;
            for(int i = 0; i < commands.size(); i++) {
                MenuCommand command;
                if(((String)(command = (MenuCommand)commands.elementAt(i)).target).startsWith("mochatroom:ShowPeerList")) {
                    shouldShowMenu = false;
                }

                moreCommand.add(command);
            }

            if(shouldShowMenu) {
                moreCommand.add(CMD_USERS);
            }

            return;
        }
    }
}

/**
 * Offline when the contact is missing from the contact list and not pending; otherwise online.
 */
private void refreshStatus() {
    if(ContactListScreen.getInstance().find(session.contact) == null && !session.contact.isPending()) {
        showOffline();
    } else {
        showOnline();
    }
}

/**
 * True once messages have gone either way, or while any transfer line remains.
 */
private boolean hasExchange() {
    if(!exchanged && !hasTransferItem()) {
        return false;
    } else {
        return true;
    }
}

private void removeSession() {
    ContactListScreen.getInstance().removeMessage(session);
    session.release();
}

/**
 * Does nothing unless the screen is showing. It cancels open input first, then drops the session
 * if the peer left, or if nothing was exchanged and the contact is not read-only. Example: a fresh
 * chat with a normal contact and no messages is removed; the same chat after one sent line is
 * kept.
 */
public final void close() {
    if(!isVisible()) {
        return;
    } else {
        cancelPending();
        if(leaveRequested || !hasExchange() && !session.contact.isReadOnly()) {
            removeSession();
            return;
        } else {
            return;
        }
    }
}

private void markExchanged() {
    if(exchanged) {
        return;
    } else {
        exchanged = true;
        return;
    }
}

/**
 * Drops an open write box with the same action 2 that sendText and cancelPending send, before the
 * session is marked inactive.
 */
public final void deactivate() {
    if(writeBox != null) {
        session.sendAction((byte)2);
        writeBox = null;
    }

    if(session != null) {
        session.setActive(false);
    }
    super.deactivate();
}

public final void onPeerOffline() {
    // Posted as a system line, so it does not count as an exchange.
    postMessage(SYSTEM_SENDER, (new StringBuffer()).append(session.contact.getName()).append(" ").append(Strings.get("is offline.")).toString(), null, null, null);
    showOffline();
}

public final void onPeerOnline() {
    postMessage(SYSTEM_SENDER, (new StringBuffer()).append(session.contact.getName()).append(" ").append(Strings.get("is online.")).toString(), null, null, null);
    showOnline();
}

private void showOffline() {
    online = false;
    setTitle(getHeaderText(), session.getIcon());
    refresh();
}

private void showOnline() {
    online = true;
    setTitle(getHeaderText(), session.getIcon());
    refresh();
}

/**
 * Inserts directly after the anchor with repaint held off; if the anchor is not in items, indexOf
 * gives -1 and the item goes to the top. If the typing bar was selected, it is selected again
 * afterwards.
 */
public final FormItem insertAfterAnchor(FormItem item) {
    synchronized(items) {
        setRepaintEnabled(false);
        FormItem currentItem = selectedItem();
        super.insertItem(item, items.indexOf(anchorItem) + 1);
        if(currentItem == typingBar) {
            setCurrentItem(typingBar);
        }

        setRepaintEnabled(true);
    }

    return item;
}

/**
 * Once the anchor exists, each item goes at the anchor's index, so newer lines land below older
 * ones and above the line; a selected typing bar stays selected.
 */
public final FormItem insertBeforeAnchor(FormItem item) {
    if(anchorItem == null) {
        return super.insertBeforeAnchor(item);
    } else {
        synchronized(items) {
            setRepaintEnabled(false);
            FormItem currentItem = selectedItem();
            super.insertItem(item, items.indexOf(anchorItem));
            if(currentItem == typingBar) {
                setCurrentItem(typingBar);
            }

            setRepaintEnabled(true);
        }

        return item;
    }
}

private static void appendMessage(ItemForm widget, String sender, String text, int color, Image icon, Contact contact, String link) {
    widget.setRepaintEnabled(false);
    Vector lines = ItemForm.splitLines(text);
    int i = 0;
    while(i < lines.size()) {
        String line = (String)lines.elementAt(i);
        MessageItem messageItem = new MessageItem(widget);
        messageItem.setIntProperty("xMargin", 0);
        messageItem.setFlags(264);
        if(i == 0) {
            messageItem.setTime(TimeFormatter.format(System.currentTimeMillis()));
            messageItem.setTitle(sender);
        }

        messageItem.setIcon(icon);
        messageItem.setText(line);
        messageItem.setColor(color);
        if(!StringUtil.isEmpty(link)) {
            messageItem.setProperty("href", link);
        } else if(StringUtil.startsWith(line, "http://")) {
            messageItem.setProperty("href", (new StringBuffer()).append("native:").append(line).toString());
        }

        messageItem.setData(contact);
        widget.insertBeforeAnchor(messageItem);
        ++i;
    }

    Vector items = widget.items;
    synchronized(items) {
        widget.invalidateLayout();
        // keep at most 300 lines, dropping the oldest
        while(items.size() > 300) {
            items.removeElementAt(0);
        }
    }

    widget.setRepaintEnabled(true);
    ItemForm.refresh();
}

/**
 * The typing bar opens writing unless a trial token is set; file senders and action items show
 * their actions; any other line is activated.
 */
public final void onItemSelected(FormItem item) {
    if(item == typingBar) {
        if(MORANGE.trialToken == null) {
            beginWrite();
        }

        return;
    } else if(item.getValue() instanceof FileSender) {
        ((FileSender)item.getValue()).showActions();
        return;
    } else if(item.getValue() instanceof ActionItem) {
        ((ActionItem)item.getValue()).showActions();
        return;
    } else {
        item.activate();
        return;
    }
}

/**
 * The view argument is ignored, and color 0 lets the sender type choose the color.
 */
public final void postMessage(Object sender, String text, Image icon, Contact contact, String view) {
    this.postMessage(sender, text, 0, icon, contact);
}

/**
 * Picks the title and default color by sender. Null keeps the given color and has no title;
 * SYSTEM_SENDER gets no title and 34816; the empty string, matched by reference, gets localName or
 * Me and 0; a String gets itself and 3368703; any other object gets DIRECTION_MARK and 3368703. A
 * color above 0 is always kept. Example: sender Ann, text hi, color 0 gives title Ann and color
 * 3368703, and an open write box receives Annhi.
 */
public final void postMessage(Object sender, String text, int color, Image icon, Contact contact) {
    int lineColor = color;
    String senderName = "";
    if(sender != null) {
        String label;
        if(sender == SYSTEM_SENDER) {
            if(color < 0 || color == 0) {
                lineColor = 34816;
            }

            senderName = "";
        } else if(sender == "") {
            // an empty sender marks the local user's own messages
            if(color < 0 || color == 0) {
                lineColor = 0;
            }

            senderName = !StringUtil.isEmpty(localName) ? localName : Strings.get("Me");
        } else {
            if(sender instanceof String) {
                if(color < 0 || color == 0) {
                    lineColor = 3368703;
                }

                label = (String)sender;
            } else {
                if(color < 0 || color == 0) {
                    lineColor = 3368703;
                }

                label = ChatScreen.DIRECTION_MARK;
            }

            senderName = label;
        }
    }

    appendMessage(this, senderName, text, lineColor, icon, contact, null);
    String completeMessage = (new StringBuffer()).append(senderName).append(text).toString();
    TextBox box;
    if((box = writeBox) != null) {
        box.append(completeMessage);
    }

    if(sender != null && sender != SYSTEM_SENDER) {
        markExchanged();
    }
}

public final void refreshMessages() {
    setRepaintEnabled(false);
    synchronized(items) {
        int i = 0;

        while(true) {
            FormItem item;
            Object value;
            if(i >= items.size()) {
                break;
            }

            value = (item = (FormItem)items.elementAt(i)).getValue();
            if(item instanceof MessageItem && item.getValue() instanceof Contact) {
                ((MessageItem)item).setOnline(((Contact)value).isOnline());
            }

            ++i;
        }
    }

    setRepaintEnabled(true);
}

private static boolean isTransferItem(FormItem item) {
    if(item instanceof MessageItem && item.getValue() instanceof TransferItem) {
        return true;
    } else {
        return false;
    }
}

private boolean hasTransferItem() {
    synchronized(items) {
        for(int i = items.size() - 1; i >= 0; i--) {
            if(isTransferItem((FormItem)items.elementAt(i))) {
                return true;
            }
        }

        return false;
    }
}

/**
 * Cancels every transfer line, remembers this chat's index, drops the session and shows the chat
 * now at that index with direction 1; with no chats left the form closes. session is null
 * afterwards, so callbacks that check it return early.
 */
private void leave() {
    synchronized(items) {
        for(int i = items.size() - 1; i >= 0; i--) {
            FormItem item;
            if(isTransferItem(item = (FormItem)items.elementAt(i))) {
                ((TransferItem)item.getValue()).cancel();
            }
        }
    }

    int i = ContactListScreen.getInstance().indexOfChatItem(session);
    removeSession();
    session = null;
    if(ContactListScreen.getInstance().getChatItemCount() > 0) {
        ContactListScreen.getInstance().scrollToItem(i, this, 1);
        return;
    } else {
        super.close();
        return;
    }
}

/**
 * Clears the current dialog first. End chat with an unfinished transfer asks Yes or No, and Yes
 * reaches leave; without a transfer it leaves at once. For read-only contacts, any other
 * MenuCommand with a String target goes to the community service as an action, and
 * mochatroom:SendPicture also opens the picture chooser.
 */
public final boolean onCommand(Command command) {
    boolean handled = false;
    this.dismissCurrent();
    if(command == CMD_WRITE) {
        this.beginWrite();
        handled = true;
    } else if(command == CMD_END_CHAT) {
        if(this.hasTransferItem()) {
            Vector commands = new Vector();
            commands.addElement(yesCommand);
            commands.addElement(noCommand);
            String question = (new StringBuffer()).append(Strings.get("You have unfinished file transfer.")).append("\n").append(Strings.get("Confirm to exit?")).toString();
            this.showChoice(question, null, commands, 0);
        } else {
            this.leave();
        }

        handled = true;
    } else if(command == CMD_SMILEYS) {
        PeerEntry.showSmileys(this);
        handled = true;
    } else if(command == CMD_COMMON_PHRASES) {
        CommonPhrases.show(this);
        handled = true;
    } else if(command == CMD_SEND_PICTURE) {
        this.pendingAction = 1;
        PictureChooser.choose(this);
        handled = true;
    } else if(command == CMD_SEND_FILE) {
        // A valid community profile is opened instead of the file picker; pendingAction is set
        // either way.
        this.pendingAction = 2;
        CommunityProfile profile = this.getCommunityProfile();
        if(profile != null && profile.isValid()) {
            ((CommunityService)ServiceRegistry.lookup("CommunityInterface")).openProfile(profile);
        } else {
            FileSupport.getFileImpl().pickFile(this, null, 0);
        }

        handled = true;
    } else if(command == CMD_SEND_PING) {
        this.session.pingContact();
        handled = true;
    } else if(command == CMD_JUMP_BOTTOM) {
        this.scrollToBottom();
        handled = true;
    } else if(command == CMD_USERS) {
        Session session;
        if((session = this.session) != null && session.contact != null) {
            if(session.contact.getProfile() != null) {
                ((CommunityService)ServiceRegistry.lookup("CommunityInterface")).showPeerList(this.session.contact.getProfile());
            } else {
                ContactListScreen.getInstance();
                ContactListScreen.showContactInfo(session.contact);
            }
        }

        handled = true;
    } else if(command == yesCommand) {
        this.leave();
    } else {
        MenuCommand menuCommand;
        if(command instanceof MenuCommand && this.session != null && this.session.contact != null && this.session.contact.isReadOnly() && ((menuCommand = (MenuCommand)command).target instanceof String)) {
            String tag;
            if(StringUtil.startsWith(tag = (String)menuCommand.target, "mochatroom:SendPicture")) {
                this.pendingAction = 1;
                PictureChooser.choose(this);
            }

            ((CommunityService)ServiceRegistry.lookup("CommunityInterface")).runAction(this.session.contact.getProfile(), tag);
            handled = true;
        }
    }

    return handled;
}

/**
 * Opens only while this chat is in front and the contact has no group or an online group;
 * otherwise You are offline is shown. Opening creates a new echoing TextBox with this screen as
 * receiver and sends action 1.
 */
private void beginWrite() {
    if(!isInteractive()) {
        return;
    } else {
        if(session != null && session.contact != null && (session.contact.getGroup() == null || session.contact.getGroup().isOnline())) {
            String message = (new StringBuffer()).append(Strings.get("Write to")).append(" ").append(session.contact.getName()).toString();
            (this.writeBox = new TextBox(message, null, 500).setEcho(true)).setReceiver(this);
            session.sendAction((byte)1);
            return;
        }

        showMessage(Strings.get("You are offline."), 1);
        return;
    }
}

/**
 * Adds commands in a fixed order, each behind its own test. Picture, file and ping need a contact
 * that is not read-only and has feature bit 4, 8 or 256. End chat appears after an exchange or for
 * read-only contacts, and Write is left out while a trial token is set. Peer commands come last,
 * read under the moreCommand lock.
 */
public final void buildMenu(Vector items) {
    Vector subcommands;
    if(PictureChooser.isAvailable() && !session.contact.isReadOnly() && session.contact.hasFeature(4)) {
        addCommand(items, CMD_SEND_PICTURE);
    }

    if(FileSupport.isSupported() && !session.contact.isReadOnly() && session.contact.hasFeature(8)) {
        addCommand(items, CMD_SEND_FILE);
    }

    if(!session.contact.isReadOnly() && session.contact.hasFeature(256)) {
        addCommand(items, CMD_SEND_PING);
    }

    addCommand(items, CMD_BACK);
    if(canScrollDown()) {
        addCommand(items, CMD_JUMP_BOTTOM);
    }

    if(hasExchange() || session.contact.isReadOnly()) {
        addCommand(items, CMD_END_CHAT);
    }

    if(MORANGE.trialToken == null) {
        addCommand(items, CMD_WRITE);
    }

    if(Icons.getSmileyMode(Icons.SMILEY_SETTING) != Icons.SMILEY_OFF) {
        addCommand(items, CMD_SMILEYS);
    }

    if(CommonPhrases.isAvailable()) {
        addCommand(items, CMD_COMMON_PHRASES);
    }

    if(!session.contact.isReadOnly()) {
        addCommand(items, CMD_SEPARATOR);
    }

    if(session.contact.getProfile() == null || !moreCommand.isEmpty() && ServiceRegistry.lookup("CommunityInterface") != null && session.contact.getProfile() != null) {
        addCommand(items, CMD_USERS);
    }

    if((subcommands = moreCommand.subItems) != null) {
        synchronized(moreCommand) {
            for(int i = 0; i < subcommands.size(); ++i) {
                addCommand(items, (Command)subcommands.elementAt(i));
            }

            return;
        }
    } else {
        return;
    }
}

public final boolean acceptsInput() {
    return true;
}

/**
 * Releases the write box with action 2 first, even for empty text, which then stops here.
 * Otherwise the text is posted as the user's own line, in the session's color with its picture,
 * before being sent.
 */
public final void sendText(String text, Object source) {
    if(writeBox != null) {
        writeBox = null;
        session.sendAction((byte)2);
    }

    if(StringUtil.isEmpty(text)) {
        return;
    } else {
        markExchanged();
        postMessage("", text, session.getMessageColor(), session.getPicture(), null);
        session.sendMessage(text);
        return;
    }
}

/**
 * Null data or image is ignored; over 1,600,000 bytes the user is offered camera settings instead.
 */
public final void sendPicture(byte[] data, Image image) {
    if(data == null || image == null) {
        return;
    }

    if(data.length > 1600000) {
        Vector choices = new Vector();
        choices.addElement(CMD_CAMERA_SETTINGS);
        choices.addElement(MenuCommand.OK);
        showChoice(Strings.get("Picture is too big. Please change camera setting."), null, choices, 0);
        return;
    } else {
        Session session = this.session;
        new StringBuffer().append(Dialogs.createRequestId()).append(".").append(FileTypes.extension()).toString();
        session.sendPicture(data, image);
        return;
    }
}

/**
 * Sends the first selected peer's name as a message; an empty selection sends nothing.
 */
public final void applySelection(Vector contacts) {
    if(contacts.isEmpty()) {
        return;
    }

    sendText(((PeerEntry)contacts.elementAt(0)).name, null);
}

/**
 * Routes by pendingAction. With 1, the data is decoded and sent when it decodes and is at most
 * 1,600,000 bytes. With 2, it is sent as a file under the given name. Any other value is ignored,
 * and nothing happens once the session is released.
 */
public final void onDataReceived(String name, byte[] data) {
    Session session;
    if((session = this.session) == null) {
        return;
    } else {
        if(pendingAction == 1) {
            Image image = ImageLoader.loadImage(data);
            if(data != null && image != null) {
                if(data.length > 1600000) {
                    showMessage(Strings.get("Picture is too big."), 1);
                    return;
                }

                session.sendPicture(data, image);
                return;
            }

            return;
        }

        if(pendingAction == 2) {
            session.sendFile(data, name);
            return;
        }

        return;
    }
}

public final byte[] readChunk(int offset, int max, Object lock, int[] total) {
    return null;
}

private CommunityProfile getCommunityProfile() {
    Session session;
    if((session = this.session) == null) {
        return null;
    } else {
        Contact contact;
        if((contact = session.contact) == null) {
            return null;
        } else {
            Object profile;
            if(!((profile = contact.getProfile()) instanceof CommunityProfile)) {
                return null;
            } else {
                return (CommunityProfile)profile;
            }
        }
    }
}

public final void onResult(String url, String name, byte code) {
}

public final void onFilePicked(String url, String name, int size, long modified) {
}

public final byte onUploadSlice(String key, String md5, String fileName, int size, int offset, byte[] slice, Object lock) {
    return (byte)0;
}

/**
 * Switches only on a tap inside the session bar with two or more chats. Direction 2 is used when
 * the tab lies before the current chat, else 1. Example: current index 2 and a tap on tab 0 give
 * scrollToItem(0, this, 2).
 */
private void handlePointer(int x, int y) {
    int tab;
    if((tab = sessionBar(null, x, y)) >= 0 && ContactListScreen.getInstance().getChatItemCount() > 1) {
        ContactListScreen.getInstance().scrollToItem(tab, this, ContactListScreen.getInstance().indexOfChatItem(session) > tab ? 2 : 1);
    }
}

public final void onPointerPressed(int x, int y) {
    handlePointer(x, y);
    super.onPointerPressed(x, y);
}

public final void onPointerReleased(int x, int y) {
    handlePointer(x, y);
    super.onPointerReleased(x, y);
}

/**
 * Moves one chat by index, direction 2 for a step left and 1 for a step right; with a single chat
 * nothing moves.
 */
private boolean scrollSession(int step) {
    if(ContactListScreen.getInstance().getChatItemCount() > 1) {
        ContactListScreen.getInstance().scrollToItem(ContactListScreen.getInstance().indexOfChatItem(session) + step, this, step < 0 ? 2 : 1);
        return true;
    } else {
        return false;
    }
}

/**
 * Key action 8 opens writing when nothing else selectable is selected and no trial token is set.
 * Left and right are always consumed here, even when the list cannot move, so ItemForm never sees
 * them.
 */
public final boolean handleKey(int keyCode) {
    int action;
    if((action = this.keyAction(keyCode)) == 8 && this.canWriteNow() && MORANGE.trialToken == null) {
        this.beginWrite();
        return true;
    } else if(action == Canvas.LEFT) {
        if(this.chatList.canMove()) {
            this.scrollSession(-1);
        }

        return true;
    } else if(action == Canvas.RIGHT) {
        if(this.chatList.canMove()) {
            this.scrollSession(1);
        }

        return true;
    } else {
        return super.handleKey(keyCode);
    }
}

/**
 * While the typing timeout runs, draws the typing image at every x across the screen just above
 * the session bar, with the text right-aligned in right-to-left mode.
 */
public final void paint(Graphics graphics) {
    super.paint(graphics);
    if(!isVisible()) {
        return;
    } else {
        this.paintAll(graphics);
        if(this.isTypingVisible()) {
            int left = 0;
            int barY = screenHeight - this.getSessionBarHeight() - Layout.getBarGap() - Icons.typingImage.getHeight() + 1;
            int x = 0;
            while(x < screenWidth) {
                graphics.drawImage(Icons.typingImage, x, barY, 0);
                ++x;
            }

            graphics.setColor(0xffffff);
            graphics.setFont(Icons.font);
            if(FormItem.rtl) {
                left = screenWidth - typingTextWidth;
            }

            graphics.drawString(typingText, left, barY, 0);
            return;
        } else {
            return;
        }
    }
}

public final void paintAll(Graphics graphics) {
    this.sessionBar(graphics, -1, -1);
}

/**
 * After setTypingActive(false) the stamp is 0, so the elapsed time is the whole clock value and
 * the bar hides.
 */
public final boolean isTypingVisible() {
    if(System.currentTimeMillis() - this.lastTypingTime < TYPING_TIMEOUT) {
        return true;
    } else {
        return false;
    }
}

/**
 * Typing on stamps the time and registers with the shared ticker; typing off clears the stamp and
 * unregisters.
 */
public final void setTypingActive(boolean typing) {
    lastTypingTime = typing? System.currentTimeMillis() : 0L;
    if(typing) {
        typingTicker.register(this);
        return;
    } else {
        typingTicker.unregister(this);
        return;
    }
}

/**
 * Zero with one chat or none, so a lone chat gets no bar; otherwise the height of the first
 * session's unselected image, the same height sessionBar uses.
 */
public final int getSessionBarHeight() {
    Vector sessions = ContactListScreen.getInstance().chatItems;
    synchronized(sessions) {
        if(sessions.size() <= 1) {
            return 0;
        } else {
            return ((Session)sessions.firstElement()).getImage(false).getHeight();
        }
    }
}

/**
 * Returns -1 with no session or a single chat; otherwise it draws or hit-tests the bar with this
 * chat's tab as current.
 */
private int sessionBar(Graphics graphics, int x, int y) {
    if(this.session == null) {
        return -1;
    } else {
        ContactListScreen screen;
        if((screen = ContactListScreen.getInstance()).getChatItemCount() <= 1) {
            return -1;
        } else {
            return sessionBar(screen.chatItems, screen.indexOfChatItem(this.session), graphics, x, y);
        }
    }
}

public final void addCommands(Vector items) {
    buildMenu(items);
}

public final boolean handleCommand(Command command) {
    return onCommand(command) || super.handleCommand(command);
}

/** Back leaves the chat; a chat without an exchange also ends. */
public final void onDismiss() {
    close();
    if(current == this) {
        super.close();
    }
}

/** The chat ended: its lines go and it leaves the screen. */
public final void dispose() {
    typingTicker.unregister(this);
    clear();
    if(current == this) {
        super.close();
    }
}

/** The contact's name as the title. */
private String getHeaderText() {
    return session == null ? getTitle() : session.contact.getName();
}

public final void setPeerName(String name) {
    typingText = StringUtil.replace(Strings.get("%NAME% is typing..."), "%NAME%", name);
    typingTextWidth = Icons.font.stringWidth(typingText);
    setTitle(name, session.getIcon());
}

/** The peer left the chat: it shows as offline and End chat closes it. */
public final void onLeft() {
    leaveRequested = true;
    showOffline();
    super.onLeft();
}

/** The user may write now: the chat is in front. */
private boolean isInteractive() {
    return current == this;
}

/** Drops a write box still open and a picture or file not yet chosen. */
private void cancelPending() {
    if(writeBox != null) {
        writeBox = null;
        session.sendAction((byte)2);
    }
    pendingAction = 0;
}

/**
 * True when the last item's bottom lies below the visible area; an empty list gives false.
 */
private boolean canScrollDown() {
    synchronized(items) {
        if(items.isEmpty()) {
            return false;
        }
        FormItem last = (FormItem)items.lastElement();
        return last.y + last.getHeight() > scrollY + getViewHeight();
    }
}

/**
 * Selects the typing bar and sets scrollY far past any content before refreshing.
 */
private void scrollToBottom() {
    setCurrentItem(typingBar);
    scrollY = Integer.MAX_VALUE / 2;
    refresh();
}

/** Shows target in this chat's place (dir 1 the next, 2 the previous): Back from it leads where Back from this one did. */
public final void switchTo(ChatScreen target, int dir) {
    AlertScreen back = previous;
    target.show();
    if(back != target) {
        target.previous = back;
    }
}

/** Room for the session bar under the transcript (the typing bar lies over its last line). */
public final int getFooterHeight() {
    return super.getFooterHeight() + getSessionBarHeight();
}

/**
 * The session bar: one tab per open chat (its bar image, the current one selected) along the bottom. With g it is
 * drawn; with a point (x,y) the index of the tab there is returned, else -1.
 */
private static int sessionBar(Vector sessions, int current, Graphics g, int x, int y) {
    synchronized(sessions) {
        int n = sessions.size();
        if(n == 0) {
            return -1;
        }
        int h = ((Session)sessions.elementAt(0)).getImage(false).getHeight();
        int top = screenHeight - Layout.getBarGap() - h;
        // Tabs share the width evenly, and the clamp below gives the leftover pixels to the last
        // tab. Example: width 240 and 7 chats give w 34, so x 239 gives 7, clamped to 6.
        int w = screenWidth / n;
        if(g != null) {
            g.setClip(0, top, screenWidth, h);
            g.setColor(Theme.barShadowColor);
            g.fillRect(0, top, screenWidth, h);
            for(int i = 0; i < n; i++) {
                Image img = ((Session)sessions.elementAt(i)).getImage(i == current);
                if(i == current) {
                    g.setColor(Theme.highlightColor);
                    g.fillRect(i * w, top, w, h);
                }
                g.drawImage(img, i * w + (w - img.getWidth()) / 2, top, 0);
            }
        }
        // The paint path passes x -1, which never hits.
        if(y >= top && y < top + h && x >= 0) {
            return Math.min(n - 1, x / w);
        }
        return -1;
    }
}
}
