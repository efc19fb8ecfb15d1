/*
 * Keeps decoded images in a static table keyed by URL for as long as the class lives. A null URL
 * or image is never stored, and get answers null for a null or unknown URL.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Decoded images by URL, for this run. */
public final class ImageCache {
    private static final Hashtable images = new Hashtable();

    public static Image get(String url) {
        return url == null ? null : (Image) images.get(url);
    }

    public static void put(String url, Image image) {
        if (url != null && image != null) {
            images.put(url, image);
        }
    }
}
