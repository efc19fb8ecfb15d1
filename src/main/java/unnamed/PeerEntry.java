package unnamed;

import java.util.Vector;

/** A row of a text picker (a smiley, a common phrase): name is the text it stands for. */
public final class PeerEntry extends FileItem {
    private static final String[] SMILEYS = { ":)", ":(", ";)", ":D", ":P", ":O", ":*", ":'(" };

    public final String name;

    public PeerEntry(String name, String label) {
        super(null, label, null, null, 1, null, null);
        this.name = name;
    }

    /** Lists the smileys; the picked one goes to receiver. */
    public static void showSmileys(TextReceiver receiver) {
        Vector rows = new Vector();
        for (int i = 0; i < SMILEYS.length; i++) {
            rows.addElement(new PeerEntry(SMILEYS[i], SMILEYS[i]));
        }
        new ChoicePopup(receiver, Strings.get("Smileys"), rows, false, false, 0, false).show();
    }
}
