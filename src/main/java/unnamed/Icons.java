/*
 * Supplies the app's shared images, fonts and metrics as statics, loading icon resources on first
 * use and making greyed or red-dotted variants of any image on demand. Static fields initialise in
 * textual order, so EMPTY must come before every load call, because a failed load answers EMPTY.
 * PATHS and images must likewise come before DEFAULT_ICON, which calls get.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Icons {
    // image ids for get(int)
    public static final int LOGO = 0;
    public static final int HOME = 1;
    public static final int CHECKBOX_ON = 2;
    public static final int CHECKBOX_OFF = 3;
    public static final int FOLDER = 4;
    public static final int UP = 5;
    public static final int ICON_FILE = 6;
    public static final int FILE_IMAGE = 7;
    public static final int FILE_AUDIO = 8;
    public static final int FILE_VIDEO = 9;
    public static final int FILE_SEND = 10;
    public static final int SENDING = 11;
    public static final int SENT = 12;
    public static final int SEND_FAILED = 13;
    public static final int SELECTED = 14;
    public static final int ADD_ACCOUNT = 15;
    public static final int ALERT = 16;

    /**
     * Indexed by the id constants above, so an id and its path must keep the same position; images
     * is sized from this table.
     */
    private static final String[] PATHS = {
        "/icon.png", "/icons/home.png", "/icons/checkbox_on.png", "/icons/checkbox_off.png",
        "/icons/folder.png", "/icons/up.png", "/icons/file.png", "/icons/file_image.png",
        "/icons/file_audio.png", "/icons/file_video.png", "/icons/file_send.png", "/icons/sending.png",
        "/icons/sent.png", "/icons/send_failed.png", "/icons/selected.png", "/icons/add_account.png",
        "/icons/alert.png" };
    private static final Image[] images = new Image[PATHS.length];

    // smiley setting
    public static final int SMILEY_SETTING = 0;
    public static final int SMILEY_OFF = 0;
    public static final int SMILEY_ON = 1;
    public static int smileyMode = SMILEY_ON;

    // fonts and metrics
    public static Font font = Font.getDefaultFont();
    public static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int menuFontHeight = menuFont.getHeight();
    public static int fontBaseY = 0;
    public static int textOffset = 0;
    public static int alertY = smallFont.getHeight() + 2;
    /**
     * Icons are square: at least 16 pixels, and never smaller than the default font's height.
     */
    public static int ICON_SIZE = Math.max(16, font.getHeight());

    // images
    public static Image EMPTY = blank(ICON_SIZE, ICON_SIZE);
    public static Image ACCOUNT_IMAGE = load("/icons/account.png");
    public static Image DEFAULT_ICON = get(ICON_FILE);
    public static Image ICON_ARROW = load("/icons/arrow.png");
    public static Image linkIcon = load("/icons/link.png");
    public static Image shadeImage = load("/icons/shade.png");
    public static Image typingImage = load("/icons/typing.png");
    public static Image groupChat = load("/icons/group_chat.png");
    public static Image singleChat = load("/icons/chat.png");

    private static final Hashtable variants = new Hashtable();

    private static Image blank(int w, int h) {
        return Image.createRGBImage(new int[w * h], w, h, true);
    }

    private static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return EMPTY;
        }
    }

    /** The image for an id; EMPTY when its resource is missing, never null. */
    public static Image get(int id) {
        if (id < 0 || id >= images.length) {
            return EMPTY;
        }
        // Locked on the array so two threads cannot load the same slot at once. A slot filled with
        // EMPTY after a failed load is not null, so it is not retried.
        synchronized (images) {
            if (images[id] == null) {
                images[id] = load(PATHS[id]);
            }
            return images[id];
        }
    }

    public static int getSmileyMode(int setting) {
        return smileyMode;
    }

    public static Image online(Object base) {
        return (Image) base;
    }

    /** base greyed out. */
    public static Image offline(Object base) {
        return variant((Image) base, 1);
    }

    /** base with a red dot in its top right corner. */
    public static Image unread(Object base) {
        return variant((Image) base, 2);
    }

    /** base scaled to the small font's height. */
    public static Image small(Image base) {
        int size = smallFont.getHeight();
        // Only shrinks: null and images no taller than the small font are returned unchanged. For
        // example, 32x24 with a 12-pixel font gives 16x12, since 32*12/24 = 16.
        if (base == null || base.getHeight() <= size) {
            return base;
        }
        return Dialogs.resize(base, Math.max(1, base.getWidth() * size / base.getHeight()), size);
    }

    private static Image variant(Image base, int kind) {
        // Keyed by kind and by the base's hash code, so repeated calls for the same image reuse
        // one variant.
        String key = kind + ":" + base.hashCode();
        Image img = (Image) variants.get(key);
        if (img != null) {
            return img;
        }
        int w = base.getWidth();
        int h = base.getHeight();
        int[] px = new int[w * h];
        base.getRGB(px, 0, w, 0, 0, w, h);
        if (kind == 1) {
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                // Grey is the mean of red, green and blue, then mapped into 128..255 so it looks
                // faded: black gives 128 and white gives 255. Alpha is kept.
                int v = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
                v = 128 + v / 2;
                px[i] = (p & 0xff000000) | v << 16 | v << 8 | v;
            }
        } else {
            // Dot radius is a quarter of the shorter side, at least 2. For a 16x16 image, r = 4
            // and the dot is centred at (12, 4) inside the box x 8..15, y 0..7.
            int r = Math.max(2, Math.min(w, h) / 4);
            for (int y = 0; y < r * 2 && y < h; y++) {
                for (int x = w - r * 2; x < w; x++) {
                    int dx = x - (w - r), dy = y - r;
                    // The x >= 0 test and the y < h loop bound keep the box inside images narrower
                    // or shorter than the dot.
                    if (x >= 0 && dx * dx + dy * dy <= r * r) {
                        px[y * w + x] = 0xFFE00000;
                    }
                }
            }
        }
        img = Image.createRGBImage(px, w, h, true);
        variants.put(key, img);
        return img;
    }
}
