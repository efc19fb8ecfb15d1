package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Body of the file transfer service: a code and its arguments (Integer, String, Byte, byte[]),
 * written in Packet's codec: u8 code | u16 n | n x (tag + data).
 */
public final class TransferMessage extends Message {
    public static final int TYPE = 0x15;

    public final Payload readFrom(InputStream in) throws IOException {
        Packet p = new Packet().read(in);
        this.type = p.type;
        this.values = p.values;
        return this;
    }

    public final void writeTo(OutputStream out) throws IOException {
        new Packet().build(this.type, this.values).write(out);
    }
}
