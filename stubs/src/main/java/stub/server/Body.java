/*
 * Stand-in for the server's body codec of service 18 (and the transfer service): u8 type | u16 n |
 * n x (tag + data); tags B i8, Z bool, H i16, I i32, J i64, S i32+UTF-8, D i32+bytes, N null.
 */
package stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Body {
    public final int type;
    public final List<Object> values;

    public Body(int type, List<Object> values) {
        this.type = type;
        this.values = values;
    }

    public String string(int i) {
        return i < values.size() ? (String) values.get(i) : null;
    }

    public static Body read(byte[] body) throws IOException {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
        int type = d.readUnsignedByte();
        int n = d.readUnsignedShort();
        List<Object> v = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int tag = d.read();
            switch (tag) {
                case 'B': v.add(d.readByte()); break;
                case 'Z': v.add(d.readBoolean()); break;
                case 'H': v.add(d.readShort()); break;
                case 'I': v.add(d.readInt()); break;
                case 'J': v.add(d.readLong()); break;
                case 'N': v.add(null); break;
                case 'S':
                case 'D':
                    byte[] b = new byte[d.readInt()];
                    d.readFully(b);
                    v.add(tag == 'S' ? new String(b, StandardCharsets.UTF_8) : b);
                    break;
                default: throw new IOException("bad tag " + tag);
            }
        }
        return new Body(type, v);
    }

    public static byte[] write(int type, Object... values) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(type);
            d.writeShort(values.length);
            for (Object o : values) {
                if (o == null) {
                    d.writeByte('N');
                } else if (o instanceof Byte) {
                    d.writeByte('B');
                    d.writeByte((Byte) o);
                } else if (o instanceof Boolean) {
                    d.writeByte('Z');
                    d.writeBoolean((Boolean) o);
                } else if (o instanceof Short) {
                    d.writeByte('H');
                    d.writeShort((Short) o);
                } else if (o instanceof Integer) {
                    d.writeByte('I');
                    d.writeInt((Integer) o);
                } else if (o instanceof Long) {
                    d.writeByte('J');
                    d.writeLong((Long) o);
                } else {
                    byte[] x = o instanceof String ? ((String) o).getBytes(StandardCharsets.UTF_8) : (byte[]) o;
                    d.writeByte(o instanceof String ? 'S' : 'D');
                    d.writeInt(x.length);
                    d.write(x);
                }
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
