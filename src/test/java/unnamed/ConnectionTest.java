/*
 * Runs ServerConnection end to end against a Hub started in the same JVM: an account is made
 * through the HTTP register form, then login, a server push, a request and reply with its context,
 * a Callback reply and logout are checked, and also the link's return to idle when the server goes
 * away. Each test gets a new Hub and link from start() and loses both in stop(). Frames for
 * service 77 are decoded as Packets and queued in got with their id and context, and next() takes
 * them off in arrival order. The assertions read loggedIn and accountId on MORANGE.instance, which
 * emulator() provides.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import stub.server.Body;
import stub.server.Hub;

/** The link against the stand-in server started in-process: register over HTTP, log in and out, frames and dispatch. */
public class ConnectionTest {
    private Hub hub;
    private ServerConnection link;
    /**
     * Filled on whichever thread the link delivers on and read by the test thread, so both sides
     * lock it and the writer notifies.
     */
    private final Vector got = new Vector();

    @BeforeClass
    public static void emulator() {
        // MIDlet construction needs MicroEmulator's device: the headless emulator sets it up
        if (MORANGE.instance == null) {
            // Skipped when MORANGE.instance is already set, so a MIDlet made earlier in the same
            // JVM is reused.
            Headless.main(new String[0]);
            new MORANGE();
        }
    }

    @Before
    public void start() throws Exception {
        // Creating and then deleting the temp file leaves a unique path with no file behind it, so
        // each Hub starts without stored accounts.
        File accounts = File.createTempFile("accounts", ".properties");
        accounts.delete();
        hub = stub.server.Main.start(0, 0, accounts);
        // an echo service: a reply carries the request's id and body back
        hub.register(77, (s, id, body) -> s.send(77, id, body));
        // The ports the Hub actually bound are read back here rather than fixed.
        link = new ServerConnection("socket://localhost:" + hub.port(), "http://localhost:" + hub.httpPort());
        link.handlers.register(77, new ValueCodec() {
            public Payload readValue(int service, InputStream in) throws IOException {
                return new Packet().readFrom(in);
            }

            public void storeValue(String id, Payload value) {
                synchronized (got) {
                    // The context is read while the handler runs, because the link drops it
                    // afterwards (the test waits for getContext to turn null).
                    got.addElement(new Object[] {id, value, link.getContext(id)});
                    got.notifyAll();
                }
            }
        });
    }

    @After
    public void stop() {
        link.close();
        hub.stop();
    }

    /**
     * Posts the signup form and expects CRLF-separated lines: "r=0", then two lines whose
     * two-character prefix substring(2) drops; returns {account id, password} as login() takes
     * them.
     */
    private String[] register() throws IOException {
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        byte[] reply = (byte[]) new HttpClient().request(link.getRegisterUrl(), HttpClient.resolve("/register5"), "POST", headers,
                "a=gen&l=en&p=m.&d=x".getBytes("UTF-8"), null);
        String[] lines = new String(reply, "UTF-8").split("\r\n");
        assertEquals("r=0", lines[0]);
        return new String[] {lines[1].substring(2), lines[2].substring(2)};
    }

    /**
     * Waits at most about 5 s in 200 ms steps; wait releases the lock so the handler can add. If
     * nothing arrived, elementAt(0) throws and the test fails.
     */
    private Object[] next() throws InterruptedException {
        synchronized (got) {
            long end = System.currentTimeMillis() + 5000;
            while (got.isEmpty() && System.currentTimeMillis() < end) {
                got.wait(200);
            }
            Object[] o = (Object[]) got.elementAt(0);
            got.removeElementAt(0);
            return o;
        }
    }

    @Test
    public void registerLoginDispatchLogout() throws Exception {
        String page = new String((byte[]) new HttpClient().request(link.getRegisterUrl(), "/regweb", "GET", null, null, null), "UTF-8");
        assertTrue(page.contains("action=\"/register5\""));
        String[] acc = register();

        // A wrong password returns the error text instead of null and leaves the link at state 0.
        assertEquals("Wrong username or password.", link.login(acc[0], acc[1] + "x"));
        assertEquals(0, link.state);
        assertTrue(!MORANGE.instance.loggedIn);

        // null means success; state 3 is the logged-in state these tests check for.
        assertNull(link.login(acc[0], acc[1]));
        assertEquals(3, link.state);
        assertTrue(MORANGE.instance.loggedIn);
        assertEquals(acc[0], MORANGE.instance.accountId);

        // a push (no id) reaches the handler registered for its service
        assertEquals(1, hub.push(acc[0], 77, Body.write(5, "hello")));
        Object[] push = next();
        // A push has no request id, so the queued id is null.
        assertNull(push[0]);
        assertEquals(5, ((Packet) push[1]).type);
        assertEquals("hello", ((Packet) push[1]).values.elementAt(0));

        // a reply reaches the context sent with its request id
        Object ctx = new Object();
        Vector v = new Vector();
        v.addElement(new Integer(42));
        v.addElement(new byte[] {1, 2});
        link.send("r1", 77, 0, new Packet().build((byte) 7, v), ctx);
        Object[] reply = next();
        assertEquals("r1", reply[0]);
        assertSame(ctx, reply[2]);
        assertEquals(new Integer(42), ((Packet) reply[1]).values.elementAt(0));
        EmulatorHarness.waitFor(() -> link.getContext("r1") == null, 2000); // dropped once the handler is done

        // a service-18 reply reaches the Callback registered under its id
        final Packet[] pong = new Packet[1];
        link.callbacks.register("p1", new Callback() {
            public void onResult(Packet p) {
                synchronized (pong) {
                    pong[0] = p;
                    pong.notifyAll();
                }
            }
        });
        // The if avoids waiting when the Callback already ran before the lock was taken.
        link.send("p1", ServerConnection.ACCOUNT, 0, new RequestBuilder().build((byte) 0, null), null);
        synchronized (pong) {
            if (pong[0] == null) {
                pong.wait(5000);
            }
        }
        assertEquals(0, pong[0].type);
        // Lower bounds only, since the frames counted are at least those exchanged above.
        assertTrue(link.getInCount() >= 4 && link.getOutCount() >= 3);

        link.logout();
        assertEquals(0, link.state);
        assertTrue(!MORANGE.instance.loggedIn);
        long end = System.currentTimeMillis() + 5000;
        // Sessions are dropped on the server side after the client logs out, so the test polls
        // instead of checking at once.
        while (!hub.sessions.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(hub.sessions.isEmpty());
    }

    @Test
    public void droppedLinkReturnsToIdle() throws Exception {
        String[] acc = register();
        assertNull(link.login(acc[0], acc[1]));
        // Stopping the Hub while logged in cuts the link under it; state must fall back to 0
        // without a logout call.
        hub.stop();
        long end = System.currentTimeMillis() + 5000;
        while (link.state != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, link.state);
        assertTrue(!MORANGE.instance.loggedIn);
        // With no server, login fails with a message starting with this text and does not leave
        // state 0.
        assertTrue(link.login(acc[0], acc[1]).startsWith("Unable to connect to server."));
        assertEquals(0, link.state);
    }
}
