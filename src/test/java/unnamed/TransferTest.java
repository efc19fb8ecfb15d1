/*
 * Tests file transfer between the logged-in app as user ann and a second user driven over a raw
 * socket by Peer, which sees every frame from the server on a queue. Peer.pull and Peer.push play
 * the other side's requests and acknowledgements in fixed-size pieces, while the app side is
 * driven through FileSender, ActionItem menus and the FileBrowser and checked through its last
 * chat item. Files sit in a temp directory mapped as the phone's file system and are filled from a
 * Random seeded with 7, so their bytes repeat between runs. The login, root and the ContactManager
 * profiles are shared by all tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.server.AccountService;
import stub.server.Body;
import stub.server.Transfers;

/** Files between the app (as a user logs in) and a second user, a plain client of the stand-in server. */
public class TransferTest {
    /**
     * Service number on every transfer frame sent and awaited below.
     */
    private static final int T = Transfers.SERVICE;
    static File root;
    private static final Random random = new Random(7);

    /** The second user: a raw client of the stand-in, frames as in ServerConnection. */
    static final class Peer {
        final String user;
        final Socket socket;
        final DataOutputStream out;
        /**
         * Each element comes from rawClient; next reads index 0 as the service and index 2 as the
         * body bytes.
         */
        final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();

        /**
         * Creates the account, logs in over the socket, and requires the first value of the login
         * reply to be 0.
         */
        Peer(String user) throws Exception {
            this.user = user;
            EmulatorHarness.hub.accounts.create(user, "pw");
            socket = EmulatorHarness.rawClient(got);
            out = new DataOutputStream(socket.getOutputStream());
            send(AccountService.SERVICE, "login", Body.write(1, user, "pw", "", "", ""));
            assertEquals(0, next(AccountService.SERVICE).values.get(0));
        }

        void send(int service, String id, byte[] body) throws Exception {
            EmulatorHarness.sendFrame(out, service, id, body);
        }

        /**
         * Waits up to 10 seconds per frame and fails if none comes; frames of other services are
         * dropped, not kept for later calls.
         */
        Body next(int service) throws Exception {
            while (true) {
                Object[] o = got.poll(10, TimeUnit.SECONDS);
                assertNotNull("nothing from the server", o);
                Body body = Body.read((byte[]) o[2]);
                if ((Integer) o[0] == service) {
                    return body;
                }
            }
        }

        /** Pulls [offset, size) of transfer name as the receiving app does, in pieces of max bytes. */
        byte[] pull(String name, int offset, int size, int max) throws Exception {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Each type-4 request asks for max bytes at offset, and offset advances by the chunk
            // actually returned. Only the start of a request is bounded by size: pull(name, 20000,
            // 20001, 100000) asks for 100000 bytes from 20000. For 250000 bytes in 30000-byte
            // pieces, nine requests are sent, the last returning 10000.
            while (offset < size) {
                send(T, "p" + offset, Body.write(4, 1, name, offset, max));
                Body r = next(T);
                assertEquals(4, r.type);
                // The reply's first value must be the byte 1 and its fourth the chunk.
                assertEquals((byte) 1, r.values.get(0));
                byte[] chunk = (byte[]) r.values.get(3);
                all.write(chunk);
                offset += chunk.length;
            }
            return all.toByteArray();
        }

        /** Pushes data[from..] as the sending app does, in pieces of max bytes, each after the last one's ack. */
        void push(String name, byte[] data, int from, int max) throws Exception {
            // Each piece carries the total length and its offset and waits for an acknowledgement
            // whose first value is the byte 1. Example: kept + 20000 bytes pushed from kept in
            // 20000-byte pieces is a single piece.
            for (int off = from; off < data.length; off += max) {
                int n = Math.min(max, data.length - off);
                byte[] piece = new byte[n];
                System.arraycopy(data, off, piece, 0, n);
                send(T, "s" + off, Body.write(3, 1, name, data.length, off, piece));
                assertEquals((byte) 1, next(T).values.get(0));
            }
        }

        void close() throws Exception {
            socket.close();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("phone").toFile();
        // c/in is the folder the app saves received files to; sources are written directly under
        // c.
        new File(root, "c/in").mkdirs();
        EmulatorHarness.start();
        EmulatorHarness.fileSystem(root);
        EmulatorHarness.hub.accounts.create("ann", "pw");
        MORANGE.instance.login("ann", "pw");
        // Transfers need the app connected, not just logged in.
        EmulatorHarness.waitFor(() -> MORANGE.isConnected(), 10000);
    }

    /**
     * Writes size random bytes at path under root and returns them for comparison with what
     * arrives.
     */
    static byte[] file(String path, int size) throws Exception {
        byte[] data = new byte[size];
        random.nextBytes(data);
        Files.write(new File(root, path).toPath(), data);
        return data;
    }

    /**
     * The profile is keyed by the user's transfer id, registered and given an open chat, which
     * lastItem reads.
     */
    static CommunityProfile profile(String user) {
        CommunityProfile p = new CommunityProfile(Transfers.idOf(user), user);
        ContactManager.getInstance().addProfile(p);
        ContactManager.getInstance().openChat(p, false, false);
        return p;
    }

    /**
     * Transfer status is checked through this last chat item's text and value.
     */
    static MessageItem lastItem(CommunityProfile p) {
        Vector items = p.getSession().chat.items;
        return (MessageItem) items.elementAt(items.size() - 1);
    }

    /**
     * Runs on the event thread: opens the actions menu of an ActionItem or a FileSender, finds the
     * MenuCommand by label, closes the menu and hands the command to the listener, which must be a
     * CommandListener; with no such label it fails.
     */
    static void command(Object listener, String label) throws Exception {
        EmulatorHarness.onEventThread(() -> {
            if (listener instanceof ActionItem) {
                ((ActionItem) listener).showActions();
            } else {
                ((FileSender) listener).showActions();
            }
            Vector v = Popups.dialog.items;
            for (int i = 0; i < v.size(); i++) {
                MenuCommand c = (MenuCommand) v.elementAt(i);
                if (c.getLabel().equals(label)) {
                    Popups.dialog.closeMenu();
                    ((javax.microedition.lcdui.CommandListener) listener).commandAction(c, null);
                    return;
                }
            }
            throw new AssertionError("no " + label);
        });
    }

    @Test
    public void sendAndReceiveWithTheSameBytes() throws Exception {
        Peer bob = new Peer("bob");
        CommunityProfile p = profile("bob");
        byte[] data = file("c/photo.bin", 250000);

        // send: "Use file" on a path hands it to the FileSender, which offers it
        FileSender sender = new FileSender(p);
        // Picking a file makes the FileSender offer it to bob as a frame of type 51, with ann's id
        // first, the transfer name at index 2 and the file name at index 3.
        sender.onFilePicked("file:///c/photo.bin", "photo.bin", data.length, 1L);
        Body offer = bob.next(T);
        assertEquals(51, offer.type);
        assertEquals(Transfers.idOf("ann"), offer.values.get(0));
        assertEquals("photo.bin", offer.values.get(3));
        String name = offer.string(2);
        // Bob accepts with type 2 and the byte 1, then pulls the 250000 bytes in 30000-byte
        // pieces.
        bob.send(T, "", Body.write(2, name, (byte) 1));
        assertArrayEquals(data, bob.pull(name, 0, data.length, 30000));
        EmulatorHarness.waitFor(() -> "Sending completed.".equals(lastItem(p).getText()), 5000);
        // a status the transfer's thread sets between the chat's layout and its paint does not break the paint
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(AlertScreen.screenWidth, AlertScreen.screenHeight).getGraphics();
        p.getSession().chat.paint(g);
        lastItem(p).setText("Sent");
        lastItem(p).paint(g, 0, 0, AlertScreen.screenWidth, 0, false);

        // receive: the offer shows, Accept, the folder's "Save to here", then the bytes
        byte[] back = new byte[70001];
        random.nextBytes(back);
        // Bob offers 70001 bytes named x.bin to ann.
        bob.send(T, "", Body.write(1, Transfers.idOf("ann"), "file:///c/x.bin|70001|5", "x.bin", back.length, new byte[0]));
        EmulatorHarness.waitFor(() -> lastItem(p).getValue() instanceof ActionItem && lastItem(p).getValue() != null, 5000);
        ActionItem item = (ActionItem) lastItem(p).getValue();
        command(item, "Accept");
        FileBrowser browser = (FileBrowser) FileSupport.getFileImpl();
        // The browser counts as listed once it shows more than one row.
        EmulatorHarness.waitFor(() -> AlertScreen.current == browser && browser.items.size() > 1, 5000);
        browser.onItemSelected(row(browser, "c/"));
        EmulatorHarness.waitFor(() -> row(browser, "in/") != null, 5000);
        browser.onItemSelected(row(browser, "in/"));
        // Seeing .. and no in/ row shows the listing is now inside c/in.
        EmulatorHarness.waitFor(() -> row(browser, "..") != null && row(browser, "in/") == null, 5000);
        browser.onItemSelected((FormItem) browser.items.lastElement()); // Save to here
        // Saving answers bob with a type-52 frame whose fourth value is the byte 1; the 70001
        // bytes then go as pieces of 30000, 30000 and 10001.
        Body answer = bob.next(T);
        assertEquals(52, answer.type);
        assertEquals((byte) 1, answer.values.get(3));
        bob.push(item.transferId, back, 0, 30000);
        EmulatorHarness.waitFor(() -> "Receiving completed.".equals(lastItem(p).getText()), 5000);
        assertArrayEquals(back, Files.readAllBytes(new File(root, "c/in/x.bin").toPath()));

        // reject reaches the sender; an offer to someone offline is answered at once
        FileSender second = new FileSender(p);
        second.onFilePicked("file:///c/photo.bin", "photo.bin", data.length, 2L);
        // The byte 2 in bob's answer is a rejection, which the app reports in the chat.
        bob.send(T, "", Body.write(2, bob.next(T).string(2), (byte) 2));
        EmulatorHarness.waitFor(() -> "Rejected by bob.".equals(lastItem(p).getText()), 5000);
        bob.close();
        // hub.push returning 0 for bob is what the test waits for after the socket closes, before
        // offering again.
        EmulatorHarness.waitFor(() -> EmulatorHarness.hub.push("bob", 0, new byte[0]) == 0, 5000);
        new FileSender(p).onFilePicked("file:///c/photo.bin", "photo.bin", data.length, 3L);
        EmulatorHarness.waitFor(() -> "bob is offline.".equals(lastItem(p).getText()), 5000);
    }

    /**
     * Matches a FileItem whose first text equals text exactly; null if none.
     */
    static FormItem row(FileBrowser b, String text) {
        for (int i = 0; i < b.items.size(); i++) {
            Object o = b.items.elementAt(i);
            if (o instanceof FileItem && text.equals(((FileItem) o).getText(0))) {
                return (FormItem) o;
            }
        }
        return null;
    }

    @Test
    public void stopOnOneSideShowsTheCancelOnTheOther() throws Exception {
        Peer cid = new Peer("cid");
        CommunityProfile p = profile("cid");
        file("c/big.bin", 90000);
        FileSender sender = new FileSender(p);
        sender.onFilePicked("file:///c/big.bin", "big.bin", 90000, 1L);
        String name = cid.next(T).string(2);
        cid.send(T, "", Body.write(2, name, (byte) 1));
        // After accepting, cid stops with type 5, and the app reports the cancel from the peer.
        cid.send(T, "", Body.write(5, name));
        EmulatorHarness.waitFor(() -> "Cancelled by peer".equals(lastItem(p).getText()), 5000);

        FileSender mine = new FileSender(p);
        mine.onFilePicked("file:///c/big.bin", "big.bin", 90000, 2L);
        name = cid.next(T).string(2);
        cid.send(T, "", Body.write(2, name, (byte) 1));
        // The app's own Stop reaches cid as a frame of type 55.
        command(mine, "Stop");
        assertEquals(55, cid.next(T).type);
        cid.close();
    }

    @Test
    public void brokenTransfersResumeFromTheOffsets() throws Exception {
        // the app sends; the receiver leaves after 20000 bytes it wrote and the rest of the app's first push it did
        // not, before the app's next push: that push is refused, 53 offers the resume from the last request (20000),
        // and the sender skips that much, whichever side resumes first
        Peer dan = new Peer("dan");
        CommunityProfile p = profile("dan");
        byte[] data = file("c/resume.bin", 250000);
        FileSender first = new FileSender(p);
        first.onFilePicked("file:///c/resume.bin", "resume.bin", data.length, 1L);
        String name = dan.next(T).string(2);
        dan.send(T, "", Body.write(2, name, (byte) 1));
        byte[] head = dan.pull(name, 0, 20000, 20000);
        synchronized (first.lock) { // the app's next push waits until dan has left
            dan.pull(name, 20000, 20001, 100000);
            dan.close();
            EmulatorHarness.waitFor(() -> EmulatorHarness.hub.push("dan", 0, new byte[0]) == 0, 5000);
        }
        // The broken transfer must leave outgoingTransfers before dan reconnects.
        EmulatorHarness.waitFor(() -> !TransferManager.getInstance().outgoingTransfers.containsKey(name), 5000);
        dan = new Peer("dan");
        // On reconnecting, dan's first transfer frame is type 54 and names the broken transfer.
        Body resume = dan.next(T);
        assertEquals(54, resume.type);
        assertEquals(name, resume.string(2));
        EmulatorHarness.waitFor(() -> lastItem(p).getValue() instanceof FileSender
                && lastItem(p).getTitle().startsWith("Unfinished file sending"), 5000);
        FileSender resumed = (FileSender) lastItem(p).getValue();
        assertEquals(20000, resumed.resumeOffset);
        // Dan asks for 20000 bytes from 20000 before Resume is pressed; the reply to this request
        // is the chunk written next, so the rest is pulled from 40000 to 250000.
        dan.send(T, "r", Body.write(4, 1, name, 20000, 20000)); // dan resumes first
        command(resumed, "Resume");
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(head);
        whole.write((byte[]) dan.next(T).values.get(3));
        whole.write(dan.pull(name, whole.size(), data.length, 20000));
        assertArrayEquals(data, whole.toByteArray());

        // the app receives into a partial file it kept (past 2^31 / 100 bytes): it asks from the file's end, shows
        // the percentage and appends
        int kept = 21480000;
        byte[] more = new byte[kept + 20000];
        // Only the bytes from kept are random; the first kept stay zero, and the final comparison
        // expects the part file to hold the same values there.
        for (int i = kept; i < more.length; i++) {
            more[i] = (byte) random.nextInt();
        }
        dan.send(T, "", Body.write(1, Transfers.idOf("ann"), "file:///c/r.bin|" + more.length + "|1", "r.bin", more.length, new byte[0]));
        EmulatorHarness.waitFor(() -> lastItem(p).getValue() instanceof ActionItem, 5000);
        ActionItem offered = (ActionItem) lastItem(p).getValue();
        File part = new File(root, "c/in/r.bin");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(part, "rw")) {
            f.setLength(kept);
        }
        // Maps the hash of "FTR_" plus the transfer id to the partial file's path, which is how
        // Accept finds the file to append to.
        Settings.put(new Md5().hash("FTR_" + offered.transferId), StringUtil.toBytes("file:///c/in/r.bin"));
        command(offered, "Accept");
        assertEquals(52, dan.next(T).type);
        assertEquals("Receiving 99%...", lastItem(p).getText());
        dan.push(offered.transferId, more, kept, 20000);
        EmulatorHarness.waitFor(() -> "Receiving completed.".equals(lastItem(p).getText()), 5000);
        assertArrayEquals(more, Files.readAllBytes(part.toPath()));
        part.delete();

        // both transfers are done: after another break neither comes back
        dan.close();
        dan = new Peer("dan");
        // Drains frames, each wait up to 1500 ms; none may be on the transfer service.
        for (Object[] o; (o = dan.got.poll(1500, TimeUnit.MILLISECONDS)) != null;) {
            assertTrue("a finished transfer offered again", (Integer) o[0] != T);
        }
        assertEquals("Receiving completed.", lastItem(p).getText());
        dan.close();
    }
}
