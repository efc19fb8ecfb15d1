package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/** A frame body written and read by its own codec. */
public abstract class Payload {
    public byte type;
    public Vector values, items;

    public abstract Payload readFrom(InputStream in) throws IOException;

    public abstract void writeTo(OutputStream out) throws IOException;
}
