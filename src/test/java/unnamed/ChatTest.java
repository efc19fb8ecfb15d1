package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.server.AccountService;
import stub.server.Body;
import stub.server.Community;
import stub.server.ImGateway;
import stub.server.Record;
import stub.server.Transfers;

/** The chat of the app (as a user logs in) with other users, plain clients of the stand-in server. */
public class ChatTest {
    private static final int IM = ImGateway.SERVICE, COMMUNITY = Community.SERVICE;
    private static ContactListScreen list;
    /**
     * amy's own MSN group, found once after login by her contact record. row() looks contacts up
     * in this group.
     */
    private static Group msn;

    /** Another user: a raw client of the stand-in, frames as in ServerConnection, IM bodies as ChatPacket's. */
    static final class User {
        final String name;
        final Record own;
        final Socket socket;
        final DataOutputStream out;
        /**
         * Each element is a frame as the raw client queues it, with the service at index 0 and the
         * body bytes at index 2.
         */
        final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();

        User(String name) throws Exception {
            this.name = name;
            this.own = new Record(1, name);
            EmulatorHarness.hub.accounts.create(name, "pw");
            socket = EmulatorHarness.rawClient(got);
            out = new DataOutputStream(socket.getOutputStream());
            // Logs in with an account service body of type 1 and waits for the type-1 answer. It
            // then sends IM type 6 and waits for that answer, so the user is ready before any test
            // uses it.
            send(AccountService.SERVICE, Body.write(1, name, "pw", "", "", ""));
            next(AccountService.SERVICE, 1);
            send(IM, new byte[] {6});
            next(IM, 6);
        }

        void send(int service, byte[] body) throws Exception {
            EmulatorHarness.sendFrame(out, service, "", body);
        }

        void im(int type, Record.Writer w) throws Exception {
            send(IM, Record.body(type, w));
        }

        /** The next body of this service and type (its type byte read). */
        DataInputStream next(int service, int type) throws Exception {
            // Waits up to 10 seconds for each frame. Frames of any other service or type are
            // thrown away, so a later call cannot see them. The stream it returns is already past
            // the type byte.
            while (true) {
                Object[] o = got.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + service + "/" + type + " for " + name, o);
                byte[] b = (byte[]) o[2];
                if ((Integer) o[0] == service && (b[0] & 0xff) == type) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
                    in.readUnsignedByte();
                    return in;
                }
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        EmulatorHarness.start();
        EmulatorHarness.hub.accounts.create("amy", "pw");
        MORANGE.instance.login("amy", "pw");
        // Waits until the chat client knows amy's MSN group. The Group built here only serves as a
        // key for find.
        EmulatorHarness.waitFor(() -> ChatClient.getInstance().find(new Group(new Contact(record(1, "amy")))) != null, 10000);
        msn = (Group) ChatClient.getInstance().find(new Group(new Contact(record(1, "amy"))));
        // Opens the contact list the way the home page's link does, not by keys.
        new ItemForm().openLink("moim:ShowAllContacts"); // the link on the home page
        list = ContactListScreen.getInstance();
        assertTrue(AlertScreen.current == list);
    }

    /** An app Contact record as the stand-in writes it. */
    static DataInputStream record(int network, String id) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new Record(network, id).write(new DataOutputStream(b));
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    /**
     * Searches the top-level commands, then one level of submenus, by label. It returns null when
     * nothing matches, and tests use that to assert a command is gone.
     */
    static Command command(AlertScreen s, String label) {
        Vector v = s.getCommands();
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
            if (c instanceof MenuCommand && ((MenuCommand) c).subItems != null) {
                for (int j = 0; j < ((MenuCommand) c).subItems.size(); j++) {
                    Command d = (Command) ((MenuCommand) c).subItems.elementAt(j);
                    if (d.getLabel().equals(label)) {
                        return d;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a probe Contact from the id, number 1 and amy's MSN group. The list's find returns
     * the row it matches, or null when there is none.
     */
    static Contact row(String id) {
        Contact probe = new Contact();
        probe.setString((byte) 0, id);
        probe.setNumber((byte) 0, (byte) 1);
        probe.setGroup(msn);
        return (Contact) list.find(probe);
    }

    /** bob is amy's friend on MSN (asked by amy, accepted by bob); the open chat with him, if any, is ended. */
    static User friend(String name) throws Exception {
        // The user connects on every call. The friend request runs only when no row for the name
        // exists yet, so a second call for the same name reuses its row.
        User u = new User(name);
        list.selectGroup(msn, (byte) 1);
        if (row(name) == null) {
            list.sendText(name, null); // the New Contact box
            // The request reaches the user as IM 35: first the requested id, then amy's record
            // with flag bit 0 set. The user answers with IM 29, which holds its own record and
            // amy's id.
            DataInputStream in = u.next(IM, 35);
            assertEquals(name, Record.read(in).id);
            Record from = Record.read(in);
            assertEquals("amy", from.id);
            assertEquals(1, from.flags & 1);
            u.im(29, o -> {
                u.own.write(o);
                Record.string(o, "amy");
            });
        }
        // Waits up to 5 seconds for the row to show online before the user is returned.
        EmulatorHarness.waitFor(() -> {
            Contact c = row(name);
            return c != null && c.isOnline();
        }, 5000);
        return u;
    }

    @Test
    public void contactListFriendsStatusBlockAndInfo() throws Exception {
        // Network 1 is the MSN account, as the name check shows.
        assertEquals("MSN", IMAccount.get((byte) 1).name);
        assertNotNull(msn.getImage());
        assertTrue(msn.isOnline());
        User bob = friend("bob");
        Contact b = row("bob");
        assertEquals(1, b.getNumber((byte) 1));
        assertNotNull(ContactGroup.find("Friends", msn));

        // a request from cal, rejected from its row
        User cal = new User("cal");
        // cal sends IM 12 with its own record and amy's id, and the list shows it as a row with
        // flag 0 set.
        cal.im(12, o -> {
            cal.own.write(o);
            Record.string(o, "amy");
        });
        EmulatorHarness.waitFor(() -> row("cal") != null && row("cal").hasFlag((byte) 0), 5000);
        list.openItem(row("cal"));
        // Opening that row shows a dialog. Its third item is taken as the reject command, and the
        // listener is called directly instead of by keys.
        Command reject = (Command) Popups.dialog.items.elementAt(2);
        ((CommandListener) Popups.dialog.listener).commandAction(reject, null);
        Popups.dialog.closeMenu();
        assertNull(row("cal"));
        // After the reject the row is gone, and cal receives IM 7 whose second record is amy with
        // presence 0.
        Record seen = Record.read(skip(cal.next(IM, 7)));
        assertEquals("amy", seen.id);
        assertEquals(0, seen.presence);

        // own status Away shows at bob's
        list.selectGroup(msn, (byte) 1);
        list.handleCommand(command(list, "Away"));
        // Older presence updates for amy may still be queued, so the loop reads on until presence
        // 2 arrives, or until next() fails after its wait.
        while (Record.read(skip(bob.next(IM, 7))).presence != 2) {
            // earlier presence of amy
        }

        // contact info, then block and unblock
        list.setCurrentItem(row("bob"));
        // Profile shows a message with the contact's ID. Blocking sets flag 1 on the row and
        // unblocking clears it.
        list.handleCommand(command(list, "Profile"));
        assertTrue(EmulatorHarness.message().indexOf("ID: bob") >= 0);
        list.handleCommand(command(list, "Block contact"));
        EmulatorHarness.waitFor(() -> row("bob").hasFlag((byte) 1), 5000);
        list.handleCommand(command(list, "Unblock contact"));
        EmulatorHarness.waitFor(() -> !row("bob").hasFlag((byte) 1), 5000);
        // Sets amy Online again, so later tests start from that state.
        list.handleCommand(command(list, "Online"));
    }

    /**
     * Reads past one Record, the sender in the bodies checked here, and returns the same stream.
     */
    static DataInputStream skip(DataInputStream in) throws Exception {
        Record.read(in);
        return in;
    }

    /**
     * Opening a row opens its chat, and the session is then read from the row.
     */
    static Session chatWith(User u) throws Exception {
        list.openItem(row(u.name));
        return row(u.name).getSession();
    }

    @Test
    public void chatBothWaysTypingPingSmileyAndEnd() throws Exception {
        msn.offlineShown = true; // the row added for dan stays while he has not answered
        User dan = friend("dan");
        msn.offlineShown = false;
        Session s = chatWith(dan);
        assertTrue(AlertScreen.current == s.chat);
        s.chat.sendText("hi dan", null);
        // An IM 1 to dan carries amy's record, then dan's record, then the text.
        DataInputStream in = dan.next(IM, 1);
        assertEquals("amy", Record.read(in).id);
        assertEquals("dan", Record.read(in).id);
        assertEquals("hi dan", Record.string(in));

        // dan's IM 21 uses the same layout as the app's typing packet checked in
        // packetCodecsBothWays, and it makes amy's chat show the typing bar.
        dan.im(21, o -> {
            dan.own.write(o);
            o.writeByte(1);
            o.writeInt(1);
            new Record(1, "amy").write(o);
        });
        EmulatorHarness.waitFor(() -> s.chat.isTypingVisible(), 5000);
        dan.im(1, o -> {
            dan.own.write(o);
            new Record(1, "amy").write(o);
            Record.string(o, "hello amy");
        });
        EmulatorHarness.waitFor(() -> "hello amy".equals(s.lastText), 5000);

        s.chat.handleCommand(command(s.chat, "Send ping"));
        in = skip(dan.next(IM, 28));
        // Send ping reaches dan as IM 28. After the sender record come an int 1 and amy's record.
        assertEquals(1, in.readInt());
        assertEquals("amy", Record.read(in).id);

        PeerEntry.showSmileys(s.chat);
        EmulatorHarness.key(-5); // FIRE picks the first, ":)"
        in = dan.next(IM, 1);
        Record.read(in);
        Record.read(in);
        assertEquals(":)", Record.string(in));

        // Forty lines make the chat longer than the screen. With the first item current, a paint
        // offers Jump to bottom, and the paint after the jump removes it.
        for (int i = 0; i < 40; i++) {
            s.chat.postMessage("", "line " + i, 0, null, null);
        }
        s.chat.setCurrentItem((FormItem) s.chat.items.firstElement());
        s.chat.paint(Image.createImage(240, 320).getGraphics());
        assertTrue(s.chat.handleCommand(command(s.chat, "Jump to bottom")));
        s.chat.paint(Image.createImage(240, 320).getGraphics());
        assertNull(command(s.chat, "Jump to bottom"));
        // End chat takes the session off dan's row.
        s.chat.handleCommand(command(s.chat, "End chat"));
        assertNull(row("dan").getSession());
    }

    @Test
    public void backAfterGoingRoundTheChatsLeadsToTheList() throws Exception {
        // hal and ivy each get a message before Back, so their chats stay open. jon's chat gets no
        // message.
        for (String name : new String[] {"hal", "ivy"}) {
            ChatScreen chat = chatWith(friend(name)).chat;
            chat.sendText("hi " + name, null);
            chat.handleCommand(ItemForm.CMD_BACK);
        }
        ChatScreen quiet = chatWith(friend("jon")).chat; // nothing written: Back ends it
        // Right cycles through the open chats until jon's is current.
        do {
            EmulatorHarness.key(-4); // Right
        } while (AlertScreen.current != quiet);
        // Pressing Back in each chat in turn, at most 10 times, has to end on the contact list,
        // and it also has to end jon's empty chat.
        for (int i = 0; i < 10 && AlertScreen.current instanceof ChatScreen; i++) {
            ((ChatScreen) AlertScreen.current).handleCommand(ItemForm.CMD_BACK);
        }
        assertTrue(AlertScreen.current == list);
        assertNull(row("jon").getSession());
    }

    @Test
    public void alertsAndPresenceLines() throws Exception {
        User eve = friend("eve");
        Session s = chatWith(eve);
        // Another form is shown, so eve's messages raise alerts instead of appearing on the
        // current screen.
        new ItemForm("Elsewhere", null, true).show();
        AlertBar bar = AlertBar.getInstance();
        String[] text = {"are you there?"};
        Record.Writer said = o -> {
            eve.own.write(o);
            new Record(1, "amy").write(o);
            Record.string(o, text[0]);
        };
        eve.im(1, said);
        // The first message sets the alert bar's temporary text to the # hint.
        EmulatorHarness.waitFor(() -> AlertBar.getTempAlert(bar) != null
                && "Press # to view.".equals(AlertBar.getTempAlert(bar).getText()), 5000);
        // The private blinkTask is read by reflection, and a second message has to replace it with
        // a new task.
        java.lang.reflect.Field blink = AlertBar.class.getDeclaredField("blinkTask");
        blink.setAccessible(true);
        TimerTask first = (TimerTask) blink.get(bar);
        text[0] = "still there?";
        eve.im(1, said);
        EmulatorHarness.waitFor(() -> blink.get(bar) != first, 5000);
        first.run(); // MicroEmulator's timer runs a periodic task on after its cancel()
        first.run();
        assertEquals(ContactListScreen.getInstance(), AlertBar.getActiveAlert(bar)); // "eve: still there?", then
        assertEquals("Press # to view.", AlertBar.getTempAlert(bar).getText());
        // The message bar's private title and body are read by reflection to check the sender and
        // the latest text.
        java.lang.reflect.Field title = MessageBar.class.getDeclaredField("title");
        title.setAccessible(true);
        java.lang.reflect.Field body = MessageBar.class.getDeclaredField("body");
        body.setAccessible(true);
        EmulatorHarness.waitFor(() -> "From: eve".equals(title.get(MessageBar.getInstance()))
                && "still there?".equals(body.get(MessageBar.getInstance())), 5000);
        EmulatorHarness.key(-7); // the message bar's right key closes it
        EmulatorHarness.key(Canvas.KEY_POUND); // # opens the chat
        assertTrue(AlertScreen.current == s.chat);

        // Closing eve's socket adds an offline line to the open chat, and a new login as eve adds
        // an online line.
        eve.socket.close();
        EmulatorHarness.waitFor(() -> "eve is offline.".equals(lastLine(s.chat)), 5000);
        User again = new User("eve");
        EmulatorHarness.waitFor(() -> "eve is online.".equals(lastLine(s.chat)), 5000);
        again.socket.close();
    }

    /**
     * Returns the text of the last MessageItem, skipping other items, or null when the chat has
     * none.
     */
    static String lastLine(ChatScreen chat) {
        for (int i = chat.items.size() - 1; i >= 0; i--) {
            if (chat.items.elementAt(i) instanceof MessageItem) {
                return ((MessageItem) chat.items.elementAt(i)).getText();
            }
        }
        return null;
    }

    @Test
    public void pictureGoesAsItsLinkAndTooBigIsRefused() throws Exception {
        User fay = friend("fay");
        Session s = chatWith(fay);
        Image img = Image.createImage(8, 8);
        // The chat sends a link instead of the picture. Fetching that link has to return as many
        // bytes as were sent.
        byte[] png = ImGateway.icon("pic");
        s.chat.sendPicture(png, img);
        DataInputStream in = fay.next(IM, 1);
        Record.read(in);
        Record.read(in);
        String url = Record.string(in);
        assertTrue(url, url.startsWith("http://localhost:"));
        java.io.InputStream got = new java.net.URL(url).openStream();
        assertEquals(png.length, Dialogs.readAll(got).length);

        // A picture of 1600001 bytes is refused with a dialog instead of being sent.
        s.chat.sendPicture(new byte[1600001], img);
        assertEquals("Picture is too big. Please change camera setting.", Popups.dialog.caption);
        Popups.dialog.closeMenu();
    }

    @Test
    public void communityProfilesAlertsAndMessages() throws Exception {
        EmulatorHarness.waitFor(() -> ChatController.instance.icon != null, 5000); // the app icon (28) at login
        User gil = friend("gil");
        // This community frame from gil has to make his profile known to amy and raise an alert
        // with the chat hint, as the two waits check.
        gil.send(COMMUNITY, new byte[] {104, 0, 0, 0, 0, 1}); // start
        EmulatorHarness.waitFor(() -> ContactManager.getInstance().getProfile(Transfers.idOf("gil")) != null, 5000);
        EmulatorHarness.waitFor(() -> AlertBar.getTempAlert(AlertBar.getInstance()) != null
                && "Press # to chat.".equals(AlertBar.getTempAlert(AlertBar.getInstance()).getText()), 5000);
        // A community message body written by hand: type 1, a byte 0, an int 0, amy's id, a byte
        // 0, then the length and the UTF-8 text.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(1);
        o.writeByte(0);
        o.writeInt(0);
        o.writeInt(Transfers.idOf("amy"));
        o.writeByte(0);
        o.writeInt(3);
        o.write("yo!".getBytes("UTF-8"));
        gil.send(COMMUNITY, b.toByteArray());
        CommunityProfile p = ContactManager.getInstance().getProfile(Transfers.idOf("gil"));
        EmulatorHarness.waitFor(() -> p.getSession() != null && "yo!".equals(p.getSession().lastText), 5000);

        p.getSession().chat.sendText("hey gil", null);
        // amy's reply arrives as two community type-1 frames. The first has a 3 after its two
        // ints, and the second has a 0 followed by the length-prefixed text.
        DataInputStream in = gil.next(COMMUNITY, 1);
        in.readUnsignedByte();
        assertEquals(Transfers.idOf("amy"), in.readInt());
        in.readInt();
        assertEquals(3, in.readUnsignedByte()); // amy's profile first
        in = gil.next(COMMUNITY, 1);
        in.readUnsignedByte();
        in.readInt();
        in.readInt();
        assertEquals(0, in.readUnsignedByte());
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        assertEquals("hey gil", new String(text, "UTF-8"));

        // gil logs in again: his name is no message in the open chat
        String last = p.getSession().lastText;
        // A second start frame from gil has to raise a new ProfileAlert and leave the chat's last
        // text unchanged.
        Object before = AlertBar.getActiveAlert(AlertBar.getInstance());
        gil.send(COMMUNITY, new byte[] {104, 0, 0, 0, 0, 1});
        EmulatorHarness.waitFor(() -> AlertBar.getActiveAlert(AlertBar.getInstance()) instanceof ProfileAlert
                && AlertBar.getActiveAlert(AlertBar.getInstance()) != before, 5000);
        assertEquals(last, p.getSession().lastText);
    }

    @Test
    public void packetCodecsBothWays() throws Exception {
        // app -> stand-in: a ChatPacket 21 (typing) as Session.sendAction writes it
        Vector v = new Vector();
        // The expected bytes are the type, amy's record for the group, byte 1, int 1 and zed's
        // record, with nothing after them.
        v.addElement(msn);
        v.addElement(new Byte((byte) 1));
        Contact to = new Contact(record(1, "zed"));
        v.addElement(to);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new ChatPacket().build((byte) 21, v).writeTo(b);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
        assertEquals(21, in.readUnsignedByte());
        assertEquals("amy", Record.read(in).id);
        assertEquals(1, in.readUnsignedByte());
        assertEquals(1, in.readInt());
        assertEquals("zed", Record.read(in).id);
        assertEquals(-1, in.read());

        // stand-in -> app: a 35 friend request
        Record r = new Record(1, "zed");
        // A 35 body made of amy's record and zed's parses into a Group and a Contact that keep the
        // nick, the presence, flag 0 and both group names.
        r.nick = "Zed";
        r.presence = 2;
        r.groups = "Friends\nWork";
        byte[] body = Record.body(35, o -> {
            new Record(1, "amy").write(o);
            r.write(o);
        });
        ChatPacket p = (ChatPacket) new ChatPacket().readFrom(new ByteArrayInputStream(body));
        assertEquals(35, p.type);
        assertEquals("amy", ((Group) p.values.elementAt(0)).contact.getString((byte) 0));
        Contact c = (Contact) p.values.elementAt(1);
        assertEquals("Zed", c.getString((byte) 1));
        assertEquals(2, c.getNumber((byte) 1));
        assertTrue(c.hasFlag((byte) 0));
        assertEquals(2, c.getGroupNames().size());

        // the community body both ways
        Vector m = new Vector();
        // PacketCodec writes the code, then a byte 0 and an int 0, then the Integer as an int, the
        // Byte as one byte and the byte array's length as an int. Only the bytes up to that length
        // are checked.
        m.addElement(new Integer(42));
        m.addElement(new Byte((byte) 2));
        m.addElement(new byte[] {9, 8});
        b.reset();
        new PacketCodec().build((byte) 1, m).writeTo(b);
        in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
        assertEquals(1, in.readUnsignedByte());
        assertEquals(0, in.readUnsignedByte());
        assertEquals(0, in.readInt());
        assertEquals(42, in.readInt());
        assertEquals(2, in.readUnsignedByte());
        assertEquals(2, in.readInt());
        b.reset();
        // A hand-written type 35 body is decoded by PacketCodec into a CommunityProfile with id 7,
        // the display name and flag 1 set.
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(35);
        o.writeByte(0);
        o.writeInt(7);
        Record.string(o, "zed");
        Record.string(o, "Zed Z");
        o.writeByte(1);
        Packet q = new PacketCodec().read(new ByteArrayInputStream(b.toByteArray()));
        CommunityProfile cp = (CommunityProfile) q.values.elementAt(0);
        assertEquals(7, cp.getId());
        assertEquals("Zed Z", cp.getDisplayName());
        assertEquals(1, cp.data.getFlag((byte) 1));
    }
}
