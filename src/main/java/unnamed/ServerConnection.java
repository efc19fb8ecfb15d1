package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The one link to the server (MORANGE's connection, network, session and server).
 * <p>
 * Frame, both directions, big-endian: {@code u32 len | u16 service | i32 channel | writeUTF(id) | body},
 * where len counts the bytes after itself and id is "" for a push; a reply echoes the service and id.
 * The body is written by its own codec (Payload.writeTo) and read by the handler registered for the
 * service, bounded to its frame. Service 18 (account) uses Packet's codec:
 * {@code u8 type | u16 n | n x (tag + data)}, tags B i8, Z bool, H i16, I i32, J i64, S i32+UTF-8,
 * D i32+bytes, N null. 18/0 ping; 18/1 login [S account, S password, S token, S deviceId,
 * S userAgent] answered by 18/1 [I status (0 = accepted), S accountId, S token, S message];
 * 18/2 logout; other 18 replies go to the Callback registered in callbacks under their id.
 * <p>
 * send only queues; a writer thread sends, a reader thread dispatches. state: 0 idle, 1 connecting,
 * 2 socket up, 3 logged in; a dropped link returns to 0.
 */
public final class ServerConnection implements Runnable {
    public static final int ACCOUNT = 18;

    public final Registry handlers = new Registry();
    public final Registry callbacks = new Registry();
    public int state;

    private final String url, web;
    private final Hashtable contexts = new Hashtable();
    private final Vector queue = new Vector();
    private final Object loginLock = new Object();
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    private int inCount, outCount;
    private Packet loginReply;

    public ServerConnection(String url, String web) {
        this.url = url;
        this.web = web;
    }

    public final String getRegisterUrl() {
        return this.web;
    }

    public final int getMode() {
        return 0;
    }

    public final void sessionOpened() {
    }

    public final void sessionClosed() {
    }

    public final int getInCount() {
        return this.inCount;
    }

    public final int getOutCount() {
        return this.outCount;
    }

    public final Object getContext(String id) {
        return id == null ? null : this.contexts.get(id);
    }

    private void setState(int s) {
        this.state = s;
        if (MORANGE.instance != null) {
            MORANGE.instance.connectionState = s;
            if (s == 0) {
                MORANGE.instance.loggedIn = false;
            }
        }
    }

    private static byte[] frame(String id, int service, int channel, Payload body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeShort(service);
        d.writeInt(channel);
        d.writeUTF(id == null ? "" : id);
        if (body != null) {
            body.writeTo(d);
        }
        byte[] f = b.toByteArray();
        int n = f.length - 4;
        f[0] = (byte) (n >>> 24);
        f[1] = (byte) (n >>> 16);
        f[2] = (byte) (n >>> 8);
        f[3] = (byte) n;
        return f;
    }

    /** Queues one frame for the writer thread; ctx is kept for the reply's handler under id. */
    public final void send(String id, int service, int channel, Payload body, Object ctx) {
        try {
            byte[] f = frame(id, service, channel, body);
            synchronized (this.queue) {
                if (this.out == null) {
                    MORANGE.log("Not connected, dropped " + service + "/" + id);
                    return;
                }
                if (id != null && ctx != null) {
                    this.contexts.put(id, ctx);
                }
                this.queue.addElement(f);
                this.queue.notify();
            }
        } catch (IOException e) {
            MORANGE.log("send " + service + ": " + e);
        }
    }

    /** Opens the socket and starts the reader and writer threads (state 2). */
    public final void connect() throws IOException {
        close();
        setState(1);
        try {
            StreamConnection s = (StreamConnection) Connector.open(this.url);
            synchronized (this.queue) {
                this.socket = s;
                this.in = s.openDataInputStream();
                this.out = s.openDataOutputStream();
            }
        } catch (IOException e) {
            close();
            throw e;
        }
        setState(2);
        new Thread(this).start();
        final DataOutputStream o = this.out;
        new Thread(new Runnable() {
            public void run() {
                writeLoop(o);
            }
        }).start();
    }

    /** Connects and logs in; null when the server accepted, else the message to show. */
    public final String login(String account, String password) {
        MORANGE app = MORANGE.instance;
        try {
            connect();
        } catch (Exception e) {
            MORANGE.log("connect: " + e);
            close();
            return unreachable();
        }
        Vector v = new Vector();
        v.addElement(account);
        v.addElement(password);
        v.addElement(app.token);
        v.addElement(app.deviceId);
        v.addElement(app.userAgent);
        Packet reply;
        synchronized (this.loginLock) {
            this.loginReply = null;
            send("login", ACCOUNT, 0, new Packet().build((byte) 1, v), null);
            long end = System.currentTimeMillis() + 30000;
            while (this.loginReply == null && this.state == 2 && System.currentTimeMillis() < end) {
                try {
                    this.loginLock.wait(1000);
                } catch (InterruptedException e) {
                }
            }
            reply = this.loginReply;
        }
        if (reply == null || reply.values.size() < 4) {
            close();
            return unreachable();
        }
        if (((Integer) reply.values.elementAt(0)).intValue() != 0) {
            close();
            String msg = (String) reply.values.elementAt(3);
            return StringUtil.isEmpty(msg) ? Strings.get("Wrong username or password.") : msg;
        }
        app.account = account;
        app.password = password;
        app.accountId = (String) reply.values.elementAt(1);
        if (!StringUtil.isEmpty((String) reply.values.elementAt(2))) {
            app.token = (String) reply.values.elementAt(2);
        }
        setState(3);
        app.loggedIn = true;
        return null;
    }

    private static String unreachable() {
        return Strings.get("Unable to connect to server.") + " " + Strings.get("Please check network connection.");
    }

    /** The link is up and logged in. */
    public final boolean isOpen() {
        return this.state == 3;
    }

    /** Logs in again with the app's account when the link is down (blocks until the server answers). */
    public final void open() {
        MORANGE app = MORANGE.instance;
        if (this.state == 0 && app.account != null && app.password != null) {
            login(app.account, app.password);
        }
    }

    /** Tells the server the session ends, then closes the link. */
    public final void logout() {
        DataOutputStream o = this.out;
        if (o != null) {
            try {
                byte[] f = frame(null, ACCOUNT, 0, new Packet().build((byte) 2, null));
                synchronized (o) {
                    o.write(f);
                    o.flush();
                }
                this.outCount++;
            } catch (IOException e) {
            }
        }
        close();
    }

    public final void close() {
        StreamConnection s;
        InputStream i;
        DataOutputStream o;
        synchronized (this.queue) {
            s = this.socket;
            i = this.in;
            o = this.out;
            this.socket = null;
            this.in = null;
            this.out = null;
            this.queue.removeAllElements();
            this.queue.notifyAll();
        }
        try {
            if (i != null) {
                i.close();
            }
            if (o != null) {
                o.close();
            }
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
        }
        this.contexts.clear();
        setState(0);
        synchronized (this.loginLock) {
            this.loginLock.notifyAll();
        }
    }

    private void drop(Object stream) {
        if (stream == this.in || stream == this.out) {
            MORANGE.log("Connection lost");
            close();
        }
    }

    private void writeLoop(DataOutputStream o) {
        try {
            while (true) {
                byte[] f;
                synchronized (this.queue) {
                    while (this.queue.isEmpty() && o == this.out) {
                        this.queue.wait();
                    }
                    if (o != this.out) {
                        return;
                    }
                    f = (byte[]) this.queue.elementAt(0);
                    this.queue.removeElementAt(0);
                }
                synchronized (o) {
                    o.write(f);
                    o.flush();
                }
                this.outCount++;
            }
        } catch (Exception e) {
            drop(o);
        }
    }

    /** The reader thread: one frame at a time to dispatch. */
    public final void run() {
        DataInputStream i = this.in;
        while (i != null) {
            byte[] f;
            try {
                f = new byte[i.readInt()];
                i.readFully(f);
            } catch (IOException e) {
                drop(i);
                return;
            }
            this.inCount++;
            try {
                ByteArrayInputStream b = new ByteArrayInputStream(f);
                DataInputStream d = new DataInputStream(b);
                int service = d.readUnsignedShort();
                d.readInt();
                String id = d.readUTF();
                dispatch(service, id.length() == 0 ? null : id, b);
            } catch (Throwable t) {
                MORANGE.log("dispatch: " + t);
            }
        }
    }

    private void dispatch(int service, String id, InputStream body) throws IOException {
        if (service == ACCOUNT) {
            Packet p = (Packet) new Packet().readFrom(body);
            if (p.type == 1) {
                synchronized (this.loginLock) {
                    this.loginReply = p;
                    this.loginLock.notifyAll();
                }
            } else {
                Object cb = this.callbacks.remove(id);
                if (cb instanceof Callback) {
                    ((Callback) cb).onResult(p);
                }
            }
            return;
        }
        Object h = this.handlers.get(service);
        // Each handler interface gets its own instanceof branch here (PacketHandler, MessageHandler).
        if (h instanceof PacketHandler) {
            PacketHandler p = (PacketHandler) h;
            p.storeValue(id, p.readValue(service, body));
        } else if (h instanceof MessageHandler) {
            MessageHandler m = (MessageHandler) h;
            m.storeValue(id, m.readValue(service, body));
        } else if (h instanceof ValueCodec) {
            ValueCodec v = (ValueCodec) h;
            v.storeValue(id, v.readValue(service, body));
        } else {
            MORANGE.log("No handler for service " + service);
        }
        if (id != null) {
            this.contexts.remove(id);
        }
    }
}
