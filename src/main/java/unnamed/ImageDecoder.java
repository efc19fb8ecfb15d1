/*
 * Stand-in for the app's own image decoder (used when the platform cannot decode a picture): no
 * decoder package is available for MIDP, so this one decodes through Image.createImage(byte[],..)
 * and scales the result down to maxDim with nearest-neighbour sampling (Dialogs.resize).
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ImageDecoder {
    public DecodeOptions options;
    /** The progress box the decoding may update; may be null. */
    public ProgressView progress;

    /** The image in the stream, at most maxDim pixels on its longer side (maxDim <= 0: full size). */
    public final Image decode(InputStream in, int maxDim) throws IOException {
        return decode(in, maxDim, false, null);
    }

    /** As decode(in, maxDim), also copying the encoded bytes to copy when it is not null; the flag is unused here. */
    public final Image decode(InputStream in, int maxDim, boolean flag, OutputStream copy) throws IOException {
        byte[] data = Dialogs.readAll(in);
        if (copy != null) {
            copy.write(data, 0, data.length);
        }
        Image img = Image.createImage(data, 0, data.length);
        data = null;
        int w = img.getWidth();
        int h = img.getHeight();
        if (maxDim <= 0 || (w <= maxDim && h <= maxDim)) {
            return img;
        }
        if (w >= h) {
            return Dialogs.resize(img, maxDim, Math.max(1, h * maxDim / w));
        }
        return Dialogs.resize(img, Math.max(1, w * maxDim / h), maxDim);
    }
}
