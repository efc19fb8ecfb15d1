/*
 * Reads and writes a tagged list of values: a type byte, a u16 count, then each value as a
 * one-byte tag and its data. read decodes into values, while write encodes requestValues as set by
 * build, so the two directions use separate vectors. readFrom and writeTo let the connection's
 * generic Payload code reach these two methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Body of service 18 (and the base of the chat bodies): u8 type | u16 n | n x (tag + data), tags
 * B i8, Z bool, H i16, I i32, J i64, S i32 length + UTF-8, D i32 length + bytes, N null.
 */
public class Packet extends Payload {
    public Vector requestValues;

    /**
     * write encodes only this vector, not values, so a Packet filled by read writes an empty list
     * until build is called.
     */
    public Packet build(byte t, Vector v) {
        this.type = t;
        this.requestValues = v;
        return this;
    }

    public Packet read(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        this.type = d.readByte();
        // The count is unsigned, so 0 to 65535 entries follow.
        int n = d.readUnsignedShort();
        this.values = new Vector();
        for (int i = 0; i < n; i++) {
            Object o;
            // At end of stream read returns -1, which falls to the default branch and throws an
            // IOException naming tag -1.
            int tag = d.read();
            switch (tag) {
            case 'B': o = new Byte(d.readByte()); break;
            case 'Z': o = d.readBoolean() ? Boolean.TRUE : Boolean.FALSE; break;
            case 'H': o = new Short(d.readShort()); break;
            case 'I': o = new Integer(d.readInt()); break;
            case 'J': o = new Long(d.readLong()); break;
            case 'N': o = null; break;
            case 'S':
            case 'D':
                // A negative length makes the array allocation throw NegativeArraySizeException
                // rather than an IOException.
                byte[] b = new byte[d.readInt()];
                d.readFully(b);
                // S and D share one layout; only S is decoded as UTF-8. For example "hi" arrives
                // as 'S', 00 00 00 02, 68 69.
                o = tag == 'S' ? (Object) new String(b, "UTF-8") : b;
                break;
            default: throw new IOException("Bad tag " + tag);
            }
            this.values.addElement(o);
        }
        return this;
    }

    public void write(OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        Vector v = this.requestValues;
        // A null list is written as a type byte and a zero count.
        int n = v == null ? 0 : v.size();
        d.writeByte(this.type);
        // writeShort keeps only the low 16 bits of n, so the count matches the values that follow
        // only up to 65535 of them.
        d.writeShort(n);
        for (int i = 0; i < n; i++) {
            Object o = v.elementAt(i);
            if (o == null) {
                // Null carries no data after its tag, matching the N case of read.
                d.writeByte('N');
            } else if (o instanceof Byte) {
                d.writeByte('B');
                d.writeByte(((Byte) o).byteValue());
            } else if (o instanceof Boolean) {
                d.writeByte('Z');
                d.writeBoolean(((Boolean) o).booleanValue());
            } else if (o instanceof Short) {
                d.writeByte('H');
                d.writeShort(((Short) o).shortValue());
            } else if (o instanceof Integer) {
                d.writeByte('I');
                d.writeInt(((Integer) o).intValue());
            } else if (o instanceof Long) {
                d.writeByte('J');
                d.writeLong(((Long) o).longValue());
            } else if (o instanceof String || o instanceof byte[]) {
                // The length is counted in bytes, not chars: "é" gives 2 bytes, so 'S', 00 00 00
                // 02, C3 A9.
                byte[] b = o instanceof String ? ((String) o).getBytes("UTF-8") : (byte[]) o;
                d.writeByte(o instanceof String ? 'S' : 'D');
                d.writeInt(b.length);
                d.write(b);
            } else {
                // Values before the failing one have already gone to out.
                throw new IOException("Cannot encode " + o);
            }
        }
        // Pushes any bytes buffered in out on to their destination.
        d.flush();
    }

    public Payload readFrom(InputStream in) throws IOException {
        return read(in);
    }

    public void writeTo(OutputStream out) throws IOException {
        write(out);
    }
}
