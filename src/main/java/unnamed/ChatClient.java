/*
 * Handles the IM gateway's packets and the user's IM accounts. The single instance registers
 * itself for the IMSI service on the connection; send wraps values in a ChatPacket, and storeValue
 * dispatches each incoming packet by type. Accounts are kept as Group objects in one Vector, which
 * find searches by equals. showAccounts builds an ItemForm of them once and refills it, and
 * refreshAccounts refills it only while it is on screen. Adding an account goes from chooseNetwork
 * through a TextBox to request 11.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The IM gateway (service IMSI, ChatPacket bodies) and the user's IM accounts. Requests of its own:
 * 2 log an account in, 5 log it out, 6 list the accounts, 11 add an account [C account]. The account list
 * (6 [C*]) and the login state of an account (10 [G, B 1 in / 0 out]) are kept here; the rest goes to the
 * chat list (ContactListScreen) or IMAccount.
 */
public final class ChatClient implements PacketHandler {
    /** Length (ms) of a new message's alert and the sound it plays. */
    public static int messageTone = 500;
    /**
     * A resource path inside the jar.
     */
    public static String messageSound = "/home/alert.amr";

    /**
     * Created lazily under getInstance's class lock.
     */
    private static ChatClient instance;
    /**
     * One Group per account; find and showAccounts lock on it while walking it.
     */
    private final Vector accounts = new Vector();
    /**
     * Built on the first showAccounts call, then cleared and refilled each time.
     */
    private ItemForm accountList;
    /**
     * The last filter passed to showAccounts, so refreshAccounts keeps it; null means every
     * network.
     */
    private Byte network;

    private ChatClient() {
        // Registration comes first, so packets of the IMSI service reach storeValue from then on.
        MORANGE.instance.connection.handlers.register(ChatPacket.imsiCode, this);
        ContactListScreen.getInstance();
    }

    public static synchronized ChatClient getInstance() {
        if (instance == null) {
            instance = new ChatClient();
        }
        return instance;
    }

    public final void send(byte type, Vector values, String key, int channel, Object ctx) {
        // The values become a ChatPacket of the given type; key, channel and ctx go to
        // connection.send unchanged.
        MORANGE.instance.connection.send(key, ChatPacket.imsiCode, channel, new ChatPacket().build(type, values), ctx);
    }

    public final boolean isConnected() {
        return MORANGE.isConnected();
    }

    /** The user's account equal to probe (same own id and network), or null. */
    public final Object find(Group probe) {
        synchronized (this.accounts) {
            for (int i = 0; i < this.accounts.size(); i++) {
                // Returns the stored Group, not the probe, so callers change the instance the list
                // shows.
                if (this.accounts.elementAt(i).equals(probe)) {
                    return this.accounts.elementAt(i);
                }
            }
        }
        return null;
    }

    private void sendAccount(int type, Group g) {
        Vector v = new Vector();
        v.addElement(g);
        send((byte) type, v, null, 0, null);
    }

    public final void login(Group g) {
        sendAccount(2, g);
    }

    public final void logout(Group g) {
        sendAccount(5, g);
        // The account is marked offline locally at once, without waiting for a type 10 answer.
        g.online = false;
        refreshAccounts();
    }

    /** Asks for the account list. */
    public final void refresh() {
        send((byte) 6, null, null, 0, null);
    }

    public final Packet readValue(int service, InputStream in) throws IOException {
        // The body is parsed as a ChatPacket whatever the service number.
        return (Packet) new ChatPacket().readFrom(in);
    }

    public final void storeValue(String key, Packet value) {
        ChatPacket p = (ChatPacket) value;
        ContactListScreen list = ContactListScreen.getInstance();
        try {
            // Types not listed are ignored, e.g. type 6 goes to onAccounts while type 5 does
            // nothing here.
            switch (p.type) {
            case 1: list.onMessageReceived(p); break;
            case 2: case 3: case 7: case 26: list.onContactsSynced(p); break;
            case 4: onOwnState(p.values); break;
            case 6: onAccounts(p.values); break;
            case 10: onLoginState(p.values); break;
            case 18: IMAccount.update(p.values); refreshAccounts(); break;
            case 19: case 27: list.onImagesChanged(p); break;
            case 21: list.onStatusChanged(p); break;
            case 22: list.onGroupsChanged(p); break;
            case 28: list.onPingReceived(p); break;
            case 35: list.onContactMoved(p); break;
            default: break;
            }
        } catch (Exception e) {
            MORANGE.log("IM " + p.type + ": " + e);
        }
    }

    private void onAccounts(Vector records) {
        for (int i = 0; i < records.size(); i++) {
            Contact c = (Contact) records.elementAt(i);
            // A record matches an existing account through Group equality; a new one gets a Group
            // that its contact points back to, and a known one has the record merged into its
            // contact.
            Group g = (Group) find(new Group(c));
            if (g == null) {
                g = new Group(c);
                c.setGroup(g);
                this.accounts.addElement(g);
            } else {
                g.contact.merge(c);
            }
            // Number 0 of a contact is the network byte, which showAccounts also filters on.
            IMAccount.get(c.getNumber((byte) 0));
        }
        // The list is refilled once, after all records are handled.
        refreshAccounts();
    }

    private void onLoginState(Vector v) {
        // v holds the Group and then a Byte; an unknown account is ignored.
        Group g = (Group) find((Group) v.elementAt(0));
        if (g == null) {
            return;
        }
        // Only 1 counts as online; any other value is offline, and then the account's contacts are
        // marked offline and removed from the chat list.
        g.online = ((Byte) v.elementAt(1)).byteValue() == 1;
        if (!g.online) {
            ContactListScreen.getInstance().markGroupOffline(g);
            ContactListScreen.getInstance().removeGroupContacts(g);
        }
        refreshAccounts();
    }

    private void onOwnState(Vector v) {
        Group g = (Group) find(new Group((Contact) v.elementAt(0)));
        if (g != null) {
            // The Byte is stored as number 1 of the account's contact.
            g.contact.setNumber((byte) 1, ((Byte) v.elementAt(1)).byteValue());
            refreshAccounts();
        }
    }

    private void refreshAccounts() {
        // Refills only while the account list is the current screen, and with the last filter.
        if (this.accountList != null && AlertScreen.current == this.accountList) {
            showAccounts(this.network);
        }
    }

    /** The account list (of one network when given): choosing an account shows its contacts; the last row adds an account. */
    public final void showAccounts(Byte network) {
        // Stored before building, so later refreshes reuse the same filter.
        this.network = network;
        if (this.accountList == null) {
            this.accountList = new ItemForm(Strings.get("Accounts"), null, true) {
                public void onItemSelected(FormItem item) {
                    if (item == Menus.ADD_ACCOUNT) {
                        chooseNetwork();
                    } else {
                        // Every other row is an account row, and its contact leads back to its
                        // Group.
                        ContactListScreen.getInstance().selectGroup(((AbstractItem) item).contact.getGroup(), (byte) 1);
                    }
                }
            };
        }
        ItemForm list = this.accountList;
        // Cleared first, so a refill does not add the rows twice.
        list.clear();
        Vector rows = new Vector();
        synchronized (this.accounts) {
            for (int i = 0; i < this.accounts.size(); i++) {
                final Group g = (Group) this.accounts.elementAt(i);
                // With no filter every account is listed; otherwise only those whose number 0
                // equals network.
                if (network == null || network.byteValue() == g.contact.getNumber((byte) 0)) {
                    Dialogs.insertItem(rows, new AbstractItem(g.contact) {
                        public Image getIcon() {
                            Image i = g.getImage();
                            // Offline accounts show the Icons.offline form of their image.
                            return g.isOnline() ? i : Icons.offline(i);
                        }

                        public String getText(int line) {
                            return line == 0 ? g.contact.getString((byte) 0)
                                    : IMAccount.get(g.contact.getNumber((byte) 0)).name + " - " + Strings.get(g.isOnline() ? "Online" : "Offline");
                        }
                    }, -1, 0, rows.size() - 1);
                }
            }
        }
        // The add-account row is added after the account rows.
        rows.addElement(Menus.ADD_ACCOUNT);
        for (int i = 0; i < rows.size(); i++) {
            FormItem row = (FormItem) rows.elementAt(i);
            // Each row's form is set to the list before addItem.
            row.form = list;
            list.addItem(row);
        }
        // Shown only when not already current, because setCurrent on the current screen would call
        // its onShow again.
        if (AlertScreen.current != list) {
            list.show();
        }
    }

    /** Add account: the network, then the id; the server answers with the new account list. */
    private void chooseNetwork() {
        // Command i in cmds stands for network ids[i]; cmds.indexOf maps the chosen command back
        // to it.
        final byte[] ids = { 1, 2, 3, 4, 5, 10 };
        final Vector cmds = new Vector();
        for (int i = 0; i < ids.length; i++) {
            cmds.addElement(new MenuCommand(i, IMAccount.get(ids[i]).name, Command.SCREEN, i, null));
        }
        this.accountList.showChoice(Strings.get("Add a new chat account"), new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                int i = cmds.indexOf(c);
                // A command that is not among cmds gives -1 and is ignored.
                if (i < 0) {
                    return;
                }
                final byte id = ids[i];
                // The id may be up to 64 characters and uses an email-style, non-predictive field.
                new TextBox(Strings.get("ID"), "", 64, TextField.EMAILADDR | TextField.NON_PREDICTIVE).setReceiver(new CommandHandler() {
                    public void sendText(String text, Object source) {
                        // Empty input sends nothing; otherwise the trimmed id and the network go
                        // out as request 11, and the new list arrives as a type 6 packet.
                        if (StringUtil.isEmpty(text)) {
                            return;
                        }
                        Contact c = new Contact();
                        c.setString((byte) 0, text.trim());
                        c.setNumber((byte) 0, id);
                        sendAccount(11, new Group(c));
                    }
                });
            }
        }, cmds, 0);
    }
}
