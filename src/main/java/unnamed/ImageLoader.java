/*
 * PNG data goes straight to the platform decoder and yields the empty icon if that fails; other
 * data tries the platform first and, after logging the error, ImageDecoder. Every path returns
 * Icons.EMPTY rather than null, and decodedCount counts only images that ImageDecoder produced.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

// Creates images from byte data, falling back to ImageDecoder when the platform cannot decode them.

public final class ImageLoader
{
    /**
     * The eight-byte PNG file signature, checked at the given offset.
     */
    private static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };
    private static int decodedCount;

    public static int getDecodedCount() {
        return decodedCount;
    }

    public static boolean isPng(final byte[] data, final int offset) {
        return StringUtil.startsWith(data, PNG_SIGNATURE, offset);
    }

    private static Image decodeImage(final byte[] data, final int offset, final int length, final DecodeOptions decodeOptions) {
        Image image = null;
        try {
            // Collects garbage before decoding; an OutOfMemoryError triggers another collection,
            // and any error is logged and leads to the empty icon.
            System.gc();
            final ImageDecoder decoder = new ImageDecoder();
            // Without options the decoder keeps its own defaults.
            if (decodeOptions != null) {
                decoder.options = decodeOptions;
            }
            image = decoder.decode(new ByteArrayInputStream(data, offset, length), -1);
            if (image != null) {
                decodedCount++;
            }
        }
        catch (Throwable t) {
            if (t instanceof OutOfMemoryError) {
                System.gc();
            }
            MORANGE.log("ICCI: " + t);
        }
        if (image == null) {
            image = Icons.EMPTY;
        }
        return image;
    }

    public static Image loadImage(final byte[] data) {
        if (data == null) {
            return Icons.EMPTY;
        }
        return loadImageRange(data, 0, data.length);
    }

    public static Image loadImageRange(final byte[] data, final int offset, final int length) {
        // A PNG the platform rejects is not retried with ImageDecoder.
        if (isPng(data, offset)) {
            try {
                return Image.createImage(data, offset, length);
            }
            catch (Exception ex) {
                return Icons.EMPTY;
            }
        }
        return createImageWithFallback(data, offset, length, null);
    }

    public static Image createImageWithFallback(final byte[] data, final int offset, final int length, final DecodeOptions decodeOptions) {
        try {
            return Image.createImage(data, offset, length);
        }
        catch (Throwable t) {
            try {
                MORANGE.log("CIFJ1: " + t);
                return decodeImage(data, offset, length, decodeOptions);
            }
            catch (Throwable t2) {
                MORANGE.log("CIFJ2: " + t2);
                return Icons.EMPTY;
            }
        }
    }
}
