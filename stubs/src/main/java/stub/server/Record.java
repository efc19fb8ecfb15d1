/*
 * Stand-in for the server's IM contact record codec (not the real service): a field set
 * u8 count, count x (u8 tag, u16 len, bytes): 1 id, 2 nickname, 3 personal message (UTF-8),
 * 4 network (u8), 5 presence (u8: 0 offline or invisible, 1 online, 2 away, 3 busy), 6 flags
 * (i32: 1 friend request, 2 blocked), 7 features (i32), 8 group names ('\n'-separated),
 * 9 picture (PNG). Also the small readers and writers of the IM bodies (i32 counts and lengths).
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class Record {
    public String id, nick, message, groups;
    public int network, presence, flags, features;

    public Record() {
    }

    public Record(int network, String id) {
        this.network = network;
        this.id = id;
    }

    public static Record read(DataInputStream in) throws IOException {
        Record r = new Record();
        int n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            int tag = in.readUnsignedByte();
            byte[] b = new byte[in.readUnsignedShort()];
            in.readFully(b);
            String s = new String(b, StandardCharsets.UTF_8);
            switch (tag) {
                case 1: r.id = s; break;
                case 2: r.nick = s; break;
                case 3: r.message = s; break;
                case 4: r.network = b.length > 0 ? b[0] : 0; break;
                case 5: r.presence = b.length > 0 ? b[0] : 0; break;
                case 6: r.flags = toInt(b); break;
                case 7: r.features = toInt(b); break;
                case 8: r.groups = s; break;
                default: break;
            }
        }
        return r;
    }

    private static int toInt(byte[] b) {
        int v = 0;
        for (byte x : b) {
            v = v << 8 | (x & 0xff);
        }
        return v;
    }

    public void write(DataOutputStream out) throws IOException {
        Map<Integer, byte[]> f = new TreeMap<>();
        put(f, 1, id);
        put(f, 2, nick);
        put(f, 3, message);
        f.put(4, new byte[] {(byte) network});
        f.put(5, new byte[] {(byte) presence});
        f.put(6, intBytes(flags));
        f.put(7, intBytes(features));
        put(f, 8, groups);
        out.writeByte(f.size());
        for (Map.Entry<Integer, byte[]> e : f.entrySet()) {
            out.writeByte(e.getKey());
            out.writeShort(e.getValue().length);
            out.write(e.getValue());
        }
    }

    private static void put(Map<Integer, byte[]> f, int tag, String s) {
        if (s != null) {
            f.put(tag, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] intBytes(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static String string(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    /** A body: the type byte, then what the writer puts. */
    public interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    public static byte[] body(int type, Writer w) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(type);
            w.write(d);
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
