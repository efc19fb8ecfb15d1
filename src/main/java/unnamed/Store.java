package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** A record of numbered slots, shared by the rows that show one contact and kept by a community profile. */
public final class Store {
    private final Hashtable slots = new Hashtable();

    public final Object get(int slot) {
        return this.slots.get(new Integer(slot));
    }

    public final void put(int slot, Object value) {
        if (value == null) {
            this.slots.remove(new Integer(slot));
        } else {
            this.slots.put(new Integer(slot), value);
        }
    }

    public final byte getFlag(byte slot) {
        Object o = get(slot);
        return o instanceof Byte ? ((Byte) o).byteValue() : 0;
    }

    public final void setFlag(byte slot, byte value) {
        put(slot, new Byte(value));
    }

    public final Image getImage(byte slot) {
        Object o = get(100 + slot);
        return o instanceof Image ? (Image) o : null;
    }

    public final void setImage(byte slot, Image image) {
        put(100 + slot, image);
    }

    /** Copies every slot of other into this record. */
    public final void merge(Store other) {
        for (java.util.Enumeration e = other.slots.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            this.slots.put(k, other.slots.get(k));
        }
    }
}
