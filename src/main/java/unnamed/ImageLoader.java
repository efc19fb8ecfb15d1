package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

// Creates images from byte data, falling back to ImageDecoder when the platform cannot decode them.

public final class ImageLoader
{
    private static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };
    private static int decodedCount;

    public static int getDecodedCount() {
        return decodedCount;
    }

    public static boolean isPng(final byte[] array, final int n) {
        return StringUtil.startsWith(array, PNG_SIGNATURE, n);
    }

    private static Image decodeImage(final byte[] array, final int n, final int n2, final DecodeOptions decodeOptions) {
        Image decode = null;
        try {
            System.gc();
            final ImageDecoder decoder = new ImageDecoder();
            if (decodeOptions != null) {
                decoder.options = decodeOptions;
            }
            decode = decoder.decode(new ByteArrayInputStream(array, n, n2), -1);
            if (decode != null) {
                decodedCount++;
            }
        }
        catch (Throwable t) {
            if (t instanceof OutOfMemoryError) {
                System.gc();
            }
            MORANGE.log("ICCI: " + t);
        }
        if (decode == null) {
            decode = Icons.EMPTY_IMAGE;
        }
        return decode;
    }

    public static Image loadImage(final byte[] array) {
        if (array == null) {
            return Icons.EMPTY_IMAGE;
        }
        return loadImageRange(array, 0, array.length);
    }

    public static Image loadImageRange(final byte[] array, final int n, final int n2) {
        if (isPng(array, n)) {
            try {
                return Image.createImage(array, n, n2);
            }
            catch (Exception ex) {
                return Icons.EMPTY_IMAGE;
            }
        }
        return loadImageOrDefault(array, n, n2);
    }

    public static Image loadImageOrDefault(final byte[] array, final int n, final int n2) {
        return createImageWithFallback(array, n, n2, null);
    }

    public static Image createImageWithFallback(final byte[] array, final int n, final int n2, final DecodeOptions decodeOptions) {
        try {
            return Image.createImage(array, n, n2);
        }
        catch (Throwable t) {
            try {
                MORANGE.log("CIFJ1: " + t);
                return decodeImage(array, n, n2, decodeOptions);
            }
            catch (Throwable t2) {
                MORANGE.log("CIFJ2: " + t2);
                return Icons.EMPTY_IMAGE;
            }
        }
    }
}
