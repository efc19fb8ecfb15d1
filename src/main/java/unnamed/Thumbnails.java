package unnamed;

import javax.microedition.lcdui.Image;

/** Small stand-in pictures by key. */
public final class Thumbnails {
    /** Shown for a page whose icon has not come (yet). */
    public static final int PLACEHOLDER = 0;

    public static Image get(int key) {
        return key == PLACEHOLDER ? Icons.get(Icons.HOME) : Icons.EMPTY;
    }
}
