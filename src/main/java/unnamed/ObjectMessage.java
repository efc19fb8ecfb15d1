/*
 * Reads and writes message bodies whose layout depends on a leading type byte. readFrom reads the
 * type from the raw stream, decodes the rest through Dialogs.decodeStream and collects them
 * into values. writeTo writes the type and a zero byte, then fields taken from values. Only types
 * 1 and 28 occur in both directions, and type 28 has different layouts for reading and writing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ObjectMessage extends Message
{
  public final Message readFrom(InputStream in)
      throws IOException
  {
    // read returns -1 at end of stream, which becomes type -1, matches no case and leaves values
    // empty.
    type = (byte)in.read();

    in = Dialogs.decodeStream(in);

    values = new Vector();

    switch (type)
    {
      case 9:
      case 35:

        values.addElement(new CommunityProfile(in));

        break;

      case 28:

        values.addElement(new Integer(Dialogs.readInt(in)));
        values.addElement(Dialogs.readBytes(in));

        break;

      case 1:

          values.addElement(new Integer(Dialogs.readInt(in)));

          // The second int is read and discarded.
          Dialogs.readInt(in);

          values.addElement(new Byte((byte)in.read()));
          values.addElement(Dialogs.readBytes(in));

        break;
    }

    return this;
  }

  public final void writeTo(OutputStream out)
      throws IOException
  {
    out.write(type);
    out.write(0);

    switch (type)
    {
      case 28:

        Dialogs.writeInt(out, ((Integer)values.elementAt(0)).intValue());
        Dialogs.writeShort(out, ((Short)values.elementAt(1)).shortValue());
        Dialogs.writeShort(out, ((Short)values.elementAt(2)).shortValue());

        break;

      case 1:

        Dialogs.writeInt(out, 0);
        Dialogs.writeInt(out, ((Integer)values.elementAt(0)).intValue());
        out.write(((Byte)values.elementAt(1)).byteValue());
        Dialogs.writeBytes(out, (byte[])values.elementAt(2));

        break;

      case 104:

        Dialogs.writeInt(out, 1);

        break;
    }
  }
}
