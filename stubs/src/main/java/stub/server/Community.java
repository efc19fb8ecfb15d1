/*
 * Stand-in for the server's community service 14 (not the real service), bodies as the app's
 * ObjectMessage writes and reads them: u8 type, u8 flag 0, then the fields (I i32, H i16,
 * S/D = i32 length + bytes). A user's profile: I id (Transfers.idOf), S name, S display name, B flag
 * (1 = announce). Requests: 104 [I 1] start: each online friend (users who accepted each other in
 * the IM gateway) gets 35 [the user's profile, flag 1] and the user 35 [the friend's profile, flag 1];
 * 28 [I id (0 = own), H size, H 0] -> 28 [I id, D avatar PNG] under the request's id;
 * 1 [I 0, I to, B kind, D data] -> to the other user 1 [I from, I 0, B 3, D "id\nname\ndisplay"]
 * (the sender's profile) and 1 [I from, I 0, B kind, D data].
 */
package stub.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Community implements Handler {
    public static final int SERVICE = 14;

    private final Hub hub;
    private final ImGateway im;

    Community(Hub hub, ImGateway im) {
        this.hub = hub;
        this.im = im;
    }

    private String userOf(int id) {
        for (Session s : hub.sessions) {
            if (s.user != null && Transfers.idOf(s.user) == id) {
                return s.user;
            }
        }
        return null;
    }

    private static byte[] profile(int type, String user, int flag) {
        return Record.body(type, o -> {
            o.writeByte(0);
            o.writeInt(Transfers.idOf(user));
            Record.string(o, user);
            Record.string(o, user);
            o.writeByte(flag);
        });
    }

    public void handle(Session s, String id, byte[] body) throws IOException {
        if (s.user == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int type = in.readUnsignedByte();
        in.readUnsignedByte();
        switch (type) {
            case 104:
                for (Session o : hub.sessions) {
                    if (o.user != null && !o.user.equals(s.user) && im.friends(s.user, o.user)) {
                        o.send(SERVICE, "", profile(35, s.user, 1));
                        s.send(SERVICE, "", profile(35, o.user, 1));
                    }
                }
                break;
            case 28: {
                int pid = in.readInt();
                String user = pid == 0 ? s.user : userOf(pid);
                byte[] png = ImGateway.icon(user == null ? "?" : user);
                s.send(SERVICE, id, Record.body(28, o -> {
                    o.writeByte(0);
                    o.writeInt(pid);
                    o.writeInt(png.length);
                    o.write(png);
                }));
                break;
            }
            case 1: {
                in.readInt();
                String to = userOf(in.readInt());
                int kind = in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (to == null) {
                    break;
                }
                int from = Transfers.idOf(s.user);
                byte[] me = (from + "\n" + s.user + "\n" + s.user).getBytes(StandardCharsets.UTF_8);
                hub.push(to, SERVICE, message(from, 3, me));
                hub.push(to, SERVICE, message(from, kind, data));
                break;
            }
            default:
                System.out.println("community: unknown type " + type);
        }
    }

    private static byte[] message(int from, int kind, byte[] data) {
        return Record.body(1, o -> {
            o.writeByte(0);
            o.writeInt(from);
            o.writeInt(0);
            o.writeByte(kind);
            o.writeInt(data.length);
            o.write(data);
        });
    }
}
