package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The page side's requests to the server and their answers (formats: docs/page-format.md). Service PAGE
 * carries a request envelope and answers the page bytes (empty: the server could not); service IMAGE carries
 * an image request (Packet type 9 [S page, B 10, S url, H width, H height]) and answers Packet type 9
 * [I status, S url, D blob], the blob being a 4-byte prefix (u16 width, u16 height) and the PNG.
 */
public final class RequestQueue implements ValueCodec {
    public static final int PAGE = 0x21, IMAGE = 0x22;
    private static final int TIMEOUT = 30000;
    private static RequestQueue instance;

    private final Hashtable listeners = new Hashtable();
    private final Hashtable waiting = new Hashtable();

    /** A body of bytes as they are. */
    private static final class Raw extends Payload {
        byte[] data;

        Raw(byte[] data) {
            this.data = data;
        }

        public final Payload readFrom(InputStream in) throws IOException {
            this.data = Dialogs.readAll(in);
            return this;
        }

        public final void writeTo(OutputStream out) throws IOException {
            out.write(this.data);
        }
    }

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
            MORANGE.instance.connection.handlers.register(PAGE, instance);
            MORANGE.instance.connection.handlers.register(IMAGE, instance);
        }
        return instance;
    }

    /** handler gets the answer to the request sent under tag. */
    public final void addListener(String tag, ResponseHandler handler) {
        this.listeners.put(tag, handler);
    }

    /** Sends an image request (params: strings, Bytes, Arguments) under tag; the answer goes to the tag's listener. */
    public static void send(String service, byte type, Vector params, String tag, int channel, Object ctx, boolean urgent) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            Vector v = new Vector();
            for (int i = 0; i < params.size(); i++) {
                Object o = params.elementAt(i);
                if (o instanceof ImageRequest) {
                    ImageRequest r = (ImageRequest) o;
                    v.addElement(r.url);
                    v.addElement(new Short((short) r.width));
                    v.addElement(new Short((short) r.height));
                } else {
                    v.addElement(o);
                }
            }
            new Packet().build(type, v).write(d);
            MORANGE.instance.connection.send(tag, IMAGE, channel, new Raw(b.toByteArray()), ctx);
        } catch (IOException e) {
            MORANGE.log("RQ: " + e);
        }
    }

    /** Sends body on service and waits for the answer; null when the link is down or nothing came in time. */
    public final byte[] request(int service, byte[] body) {
        ServerConnection c = MORANGE.instance.connection;
        if (c.state < 2) {
            return null;
        }
        String id = Dialogs.createRequestId();
        Object[] slot = new Object[1];
        synchronized (slot) {
            this.waiting.put(id, slot);
            c.send(id, service, 0, new Raw(body), slot);
            long end = System.currentTimeMillis() + TIMEOUT;
            while (slot[0] == null && c.state >= 2 && System.currentTimeMillis() < end) {
                try {
                    slot.wait(500);
                } catch (InterruptedException e) {
                }
            }
        }
        this.waiting.remove(id);
        return (byte[]) slot[0];
    }

    /** An image request [page, 10, url, w, h] sent and waited for: the blob, or null. */
    public final byte[] requestImage(String page, ImageRequest r) {
        try {
            Vector v = new Vector();
            v.addElement(StringUtil.nullToEmpty(page));
            v.addElement(new Byte((byte) 10));
            v.addElement(r.url);
            v.addElement(new Short((short) r.width));
            v.addElement(new Short((short) r.height));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new Packet().build((byte) 9, v).write(b);
            byte[] answer = request(IMAGE, b.toByteArray());
            if (answer == null) {
                return null;
            }
            Packet p = new Packet().read(new java.io.ByteArrayInputStream(answer));
            if (p.values.size() < 3 || ((Integer) p.values.elementAt(0)).intValue() != 0) {
                return null;
            }
            return (byte[]) p.values.elementAt(2);
        } catch (IOException e) {
            MORANGE.log("RQI: " + e);
            return null;
        }
    }

    public final Payload readValue(int type, InputStream in) throws IOException {
        return new Raw(null).readFrom(in);
    }

    public final void storeValue(String id, Payload value) {
        byte[] data = ((Raw) value).data;
        Object[] slot = (Object[]) this.waiting.get(id);
        if (slot != null) {
            synchronized (slot) {
                slot[0] = data;
                slot.notifyAll();
            }
            return;
        }
        ResponseHandler h = id == null ? null : (ResponseHandler) this.listeners.remove(id);
        if (h == null) {
            return;
        }
        try {
            Packet p = new Packet().read(new java.io.ByteArrayInputStream(data));
            Vector v = p.values;
            if (v.size() >= 3 && v.elementAt(2) instanceof byte[]) {
                byte[] blob = (byte[]) v.elementAt(2);
                v.setElementAt(blob.length > 4 ? ImageLoader.loadImageRange(blob, 4, blob.length - 4) : Icons.EMPTY, 2);
            }
            h.onIconLoaded(v);
        } catch (IOException e) {
            MORANGE.log("RQA: " + e);
        }
    }
}
