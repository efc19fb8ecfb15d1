package unnamed;

import java.util.Vector;

/** Ready-made phrases to send in a chat. */
public final class CommonPhrases {
    private static final String[] PHRASES = { "Hello!", "How are you?", "I am busy now, talk to you later.", "OK",
            "Thank you!", "See you!", "Bye!" };

    public static boolean isAvailable() {
        return PHRASES.length > 0;
    }

    /** Lists the phrases; the picked one goes to receiver. */
    public static void show(TextReceiver receiver) {
        Vector rows = new Vector();
        for (int i = 0; i < PHRASES.length; i++) {
            String text = Strings.get(PHRASES[i]);
            rows.addElement(new PeerEntry(text, text));
        }
        new ChoicePopup(receiver, Strings.get("Common phrases"), rows, false, false, 0, false).show();
    }
}
