package unnamed;

import java.util.Vector;

/** The groups a list showed, the current last. */
public final class History {
    private final Vector groups = new Vector();

    public final void record(Group g) {
        this.groups.removeElement(g);
        this.groups.addElement(g);
    }

    public final Group current() {
        return this.groups.isEmpty() ? null : (Group) this.groups.lastElement();
    }
}
