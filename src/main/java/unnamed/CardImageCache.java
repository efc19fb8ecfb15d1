package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardImageCache {

    // Cached gradient images storage
    private static Vector cache = new Vector();

    // Properties of the cached gradient
    private int length;          // length of the gradient
    private int startColor;      // starting color
    private int endColor;        // ending color
    private Image image;         // the actual gradient image
    private boolean inset;       // whether the first half is lightened

    // Private constructor, used internally
    private CardImageCache(int start, int end, int len, boolean inset, Image img) {
        this.startColor = start;
        this.endColor = end;
        this.length = len;
        this.inset = inset;
        this.image = img;
    }

    // Check if current cached gradient matches given properties
    private boolean matches(int start, int end, int len, boolean inset) {
        return (start == this.startColor)
                && (end == this.endColor)
                && (len == this.length)
                && (inset == this.inset);
    }

    // Draws a single-colour strip whose first half is lightened
    public static void drawShadow(Graphics g, int x, int y, int totalLen, int gradLen, int color) {
        drawShadowCached(g, x, y, totalLen, gradLen, color, color, true);
    }

    // Draw shadow using cached gradient image if available
    public static void drawShadowCached(Graphics g, int x, int y, int totalLen, int gradLen, int startColor, int endColor, boolean inset) {

        CardImageCache cached = null;

        synchronized (cache) {
            // Look for matching cached gradient
            for (int i = 0; i < cache.size(); i++) {
                CardImageCache entry = (CardImageCache) cache.elementAt(i);
                if (entry.matches(startColor, endColor, gradLen, inset)) {
                    cached = entry;
                    break;
                }
            }

            // If no matching cached gradient, create it
            if (cached == null) {
                Image newImg = createGradientImage(startColor, endColor, gradLen, inset);
                cached = new CardImageCache(startColor, endColor, gradLen, inset, newImg);
                cache.addElement(cached);

                // Limit cache size
                while (cache.size() > 30) {
                    cache.removeElementAt(0);
                }
            }
        }

        // Draw gradient repeated horizontally
        for (int offset = 0; offset < totalLen; offset++) {
            g.drawImage(cached.image, offset + x, y, 0);
        }
    }

    // Creates the gradient image
    private static Image createGradientImage(int startColor, int endColor, int len, boolean inset) {
        if (len <= 0) {
            return Icons.EMPTY;
        }

        int[] colors = new int[len];

        // Single color or gradient
        if (startColor == endColor) {
            for (int i = 0; i < len; i++) {
                colors[i] = startColor;
            }
        } else {
            // Extract RGB components
            int startR = (startColor & 0x00FF0000) >> 16;
            int startG = (startColor & 0x0000FF00) >> 8;
            int startB = (startColor & 0x000000FF);

            int endR = (endColor & 0x00FF0000) >> 16;
            int endG = (endColor & 0x0000FF00) >> 8;
            int endB = (endColor & 0x000000FF);

            // Calculate color differences
            int dR = endR - startR;
            int dG = endG - startG;
            int dB = endB - startB;

            // Create gradient colors
            for (int i = 0; i < len; i++) {
                colors[i] = ((startR + (dR * i) / len) & 0xFF) << 16
                        | ((startG + (dG * i) / len) & 0xFF) << 8
                        | ((startB + (dB * i) / len) & 0xFF);
            }
        }

        // Blend the first half toward white
        if (inset) {
            int mid = len / 2;
            for (int i = 0; i < mid; i++) {
                colors[i] = blendToWhite(
                        45 + (mid - i),
                        (colors[i] & 0xFF0000) >> 16,
                        (colors[i] & 0xFF00) >> 8,
                        colors[i] & 0xFF
                );
            }
        }

        // Return created RGB image (1x len)
        return Image.createRGBImage(colors, 1, len, false);
    }

    // Static pixel blending helper
    private static int blendToWhite(int amount, int r, int g, int b) {
        return ((r * (255 - amount) + 255 * amount) / 255) << 16
                | ((g * (255 - amount) + 255 * amount) / 255) << 8
                | ((b * (255 - amount) + 255 * amount) / 255);
    }
}
