/*
 * Uses Packet's type, values and requestValues fields but hands all encoding to ObjectMessage, so
 * its bytes follow ObjectMessage's format, not Packet's tags.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A service-14 body as a Packet; the codec is ObjectMessage's. */
public final class PacketCodec extends Packet {
    public Packet read(InputStream in) throws IOException {
        ObjectMessage m = new ObjectMessage();
        m.readFrom(in);
        this.type = m.type;
        this.values = m.values;
        return this;
    }

    public void write(OutputStream out) throws IOException {
        new ObjectMessage().build(this.type, this.requestValues).writeTo(out);
    }
}
