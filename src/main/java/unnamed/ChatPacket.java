/*
 * Encodes and decodes chat packets, each of which starts with a type byte. read fills values with
 * a layout chosen by the type, and write emits requestValues with its own layout for each type.
 * The same number can differ by direction: type 4 is read as a contact plus a byte but written as
 * a contact id only. For types it does not list, read leaves values empty and write emits only the
 * type byte.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ChatPacket extends Packet {

	/**
	 * Parsed as hex from the IMSI setting when the class initialises, so MORANGE.instance must
	 * exist first; the default "5" gives 5, and a non-hex setting throws.
	 */
	public static final int imsiCode = Integer.parseInt(MORANGE.instance.getSetting("IMSI", "5"), 16);

	/**
	 * Reads the packet type and its values from the stream.
	 *
	 * @param in the data stream.
	 */
	public final Packet read(InputStream in) throws IOException {
		// At end of stream read() returns -1, which becomes type -1 and an empty values vector.
		type = (byte) in.read();
		values = new Vector();

		switch (type) {
			case 1: {
				values.addElement(new Contact(in));
				values.addElement(new Contact(in));
				values.addElement(StringUtil.fromBytes(Dialogs.readBytes(in)));
				break;
			}
			case 2:
			case 3:
			case 6:
			case 7:
			case 26: {
				// Reads contacts for as long as the stream reports bytes available.
				while (in.available() > 0) {
					values.addElement(new Contact(in));
				}
				break;
			}
			case 4: {
				values.addElement(new Contact(in));
				values.addElement(new Byte((byte) in.read()));
				break;
			}
			case 10: {
				values.addElement(new Group(new Contact(in)));
				values.addElement(new Byte((byte) in.read()));
				break;
			}
			case 13: {
				// The payload is skipped and values stays empty.
				in.skip(in.available());
				break;
			}
			case 18: {
				values.addElement(new Byte((byte) in.read()));
				values.addElement(StringUtil.fromBytes(Dialogs.readBytes(in)));
				values.addElement(Dialogs.readBytes(in));
				break;
			}
			case 19:
			case 27: {
				values.addElement(new Group(new Contact(in)));

				// A count follows, then contact and image pairs: a count of 2 gives [group, c1,
				// img1, c2, img2].
				int count = Dialogs.readInt(in);
				for (int i = 0; i < count; i++) {
					values.addElement(new Contact(in));
					values.addElement(ImageLoader.loadImage(Dialogs.readBytes(in)));
				}
				break;
			}
			case 21: {
				values.addElement(new Group(new Contact(in)));
				values.addElement(new Byte((byte) in.read()));

				int count = Dialogs.readInt(in);
				for (int i = 0; i < count; i++) {
					values.addElement(new Contact(in));
				}
				break;
			}
			case 22: {
				values.addElement(new Group(new Contact(in)));

				int count = Dialogs.readInt(in);
				for (int i = 0; i < count; i++) {
					values.addElement(new ContactGroup(in));
				}
				break;
			}
			case 28: {
				values.addElement(new Group(new Contact(in)));

				int count = Dialogs.readInt(in);
				for (int i = 0; i < count; i++) {
					values.addElement(new Contact(in));
				}
				break;
			}
			case 35: {
				values.addElement(new Group(new Contact(in)));
				Contact contact = new Contact(in);
				// The second contact of type 35 is always marked with flag 0.
				contact.setFlag((byte) 0, true);
				values.addElement(contact);
				break;
			}
			default: {
				break;
			}
		}
		return this;
	}

	/**
	 * Writes this packet's type and request values to the specified stream.
	 *
	 * @param out the data stream.
	 */
	public final void write(OutputStream out) throws IOException {
		out.write(type);
		switch (type) {
			case 1: {
				// Mirrors read case 1: source contact, destination contact, then the
				// length-prefixed message.
				Contact source = (Contact) requestValues.elementAt(0);
				source.write(out, 0);

				Contact destination = (Contact) requestValues.elementAt(1);
				destination.write(out, 0);

				String message = (String) requestValues.elementAt(2);
				Dialogs.writeBytes(out, StringUtil.toBytes(message));
				break;
			}
			case 2:
			case 3:
			case 5:
			case 11: {
				Group account = (Group) requestValues.elementAt(0);
				account.contact.write(out, 0);
				break;
			}
			case 4: {
				Group account = (Group) requestValues.elementAt(0);
				account.contact.writeId(out);
				break;
			}
			case 6: {
				break;
			}
			case 12:
			case 13:
			case 29:
			case 30: {
				Group account = (Group) requestValues.elementAt(0);
				account.contact.write(out, 0);
				String id = (String) requestValues.elementAt(1);
				Dialogs.writeBytes(out, StringUtil.toBytes(id));
				break;
			}
			case 18: {
				out.write(((Byte) requestValues.elementAt(0)).byteValue());
				break;
			}
			case 21: {
				((Group) requestValues.elementAt(0)).contact.write(out, 0);
				out.write(((Byte) requestValues.elementAt(1)).byteValue());
				// The count is everything after the group and byte: [group, byte, c1, c2, c3]
				// writes 3.
				Dialogs.writeInt(out, requestValues.size() - 2);
				for (int i = 2; i < requestValues.size(); i++) {
					((Contact) requestValues.elementAt(i)).write(out, 0);
				}
				break;
			}
			case 23: {
				((Group) requestValues.elementAt(0)).contact.write(out, 0);
				out.write(((Byte) requestValues.elementAt(1)).byteValue());
				break;
			}
			case 28: {
				((Group) requestValues.elementAt(0)).contact.write(out, 0);
				// Here only the group precedes the contacts, so [group, c1, c2] writes 2.
				Dialogs.writeInt(out, requestValues.size() - 1);
				for (int i = 1; i < requestValues.size(); i++) {
					((Contact) requestValues.elementAt(i)).write(out, 0);
				}
				break;
			}
			case 33: {
				Group account = (Group) requestValues.elementAt(0);
				account.contact.write(out, 0);
				String id = (String) requestValues.elementAt(1);
				Dialogs.writeBytes(out, StringUtil.toBytes(id));
				out.write(((Byte) requestValues.elementAt(2)).byteValue());
				break;
			}
		}
	}
}
