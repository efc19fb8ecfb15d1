/*
 * Reads and writes a typed payload whose first byte selects the layout. On reading, types 101 and
 * 103 read message items and 102 reads integers, each until the stream reports nothing available.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class VectorPayload extends Payload {
	/**
	 * Parsed as hexadecimal, so the default "20" gives 32.
	 */
	public static final int service = Integer.parseInt(MORANGE.instance.getSetting("NSI", "20"), 16);

	public final Payload readFrom(InputStream in) throws IOException {
		this.type = (byte)in.read();
		this.items = new Vector();

		switch (this.type) {
		case 101:
			while (in.available() > 0) {
				this.items.addElement(new MessageItem(HomeScreen.getInstance(), in));
			}
			break;
		case 102:
			while (in.available() > 0) {
				this.items.addElement(new Integer(Dialogs.readInt(in)));
			}
			break;
		case 103:
			while (in.available() > 0) {
				this.items.addElement(new MessageItem(HomeScreen.getInstance(), in));
			}
			break;
		}

		return this;
	}

	public final void writeTo(OutputStream out) throws IOException {
		out.write(this.type);
		switch (this.type) {
		// Type 3 writes each entry of values as an int; every other type writes only the type
		// byte.
		case 3:
			for (int i = 0; i < this.values.size(); ++i) {
				Dialogs.writeInt(out, ((Integer)this.values.elementAt(i)).intValue());
			}
		default:
			return;
		}
	}
}
