/*
 * A Payload whose build sets its type byte and values in place and returns itself; read casts
 * readFrom's result.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class Message extends Payload {
    public Message build(byte t, Vector v) {
        this.type = t;
        this.values = v;
        return this;
    }

    public Message read(InputStream in) throws IOException {
        return (Message) readFrom(in);
    }
}
