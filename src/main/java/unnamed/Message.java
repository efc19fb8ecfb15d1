package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class Message extends Payload {
    public Vector parts, elements, args;
    public byte code;

    public Message build(byte t, Vector v) {
        this.type = this.code = t;
        this.elements = this.args = this.values = v;
        return this;
    }

    public Message read(InputStream in) throws IOException {
        Message m = (Message) readFrom(in);
        m.code = m.type;
        if (m.args == null) {
            m.args = m.parts;
        }
        return m;
    }
}
