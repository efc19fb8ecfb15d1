package unnamed;

import javax.microedition.lcdui.Image;

/** The chat images by id. */
public final class ImageStore {
    public static final int DEFAULT = -1;

    /** DEFAULT is the chat icon; other ids are Icons'. */
    public static Image get(int id) {
        return id == DEFAULT ? Icons.singleChat : Icons.get(id);
    }
}
