/*
 * Stand-in for one client's session on the server (not the real service): reads frames
 * (u32 len | u16 service | i32 channel | writeUTF id | body) and writes replies and pushes in the same
 * format; holds the logged-in user and per-area state in attrs.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Session {
    public final Hub hub;
    public volatile String user;
    public final Map<String, Object> attrs = new ConcurrentHashMap<>();
    private final Socket socket;
    private final DataOutputStream out;

    Session(Hub hub, Socket socket) throws IOException {
        this.hub = hub;
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    void run() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] f = new byte[in.readInt()];
                in.readFully(f);
                DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(f));
                int service = d.readUnsignedShort();
                d.readInt();
                String id = d.readUTF();
                byte[] body = new byte[d.available()];
                d.readFully(body);
                try {
                    hub.dispatch(this, service, id, body);
                } catch (RuntimeException | IOException e) {
                    System.out.println("service " + service + ": " + e);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
        }
    }

    /** Sends one frame; false when the link is gone. */
    public boolean send(int service, String id, byte[] body) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(service);
            d.writeInt(0);
            d.writeUTF(id == null ? "" : id);
            d.write(body);
            synchronized (out) {
                out.writeInt(b.size());
                b.writeTo(out);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
        hub.ended(this);
    }
}
