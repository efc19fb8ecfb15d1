package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialogs {
    public static Runtime runtime = Runtime.getRuntime();

    private static long lastId;

    // reading (all numbers big-endian)

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static int readInt(InputStream in) throws IOException {
        return readByte(in) << 24 | readByte(in) << 16 | readByte(in) << 8 | readByte(in);
    }

    public static long readLong(InputStream in) throws IOException {
        return ((long) readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
    }

    /** An i32 length, or -1 at the end of the stream. */
    public static int readLength(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            return -1;
        }
        return b << 24 | readByte(in) << 16 | readByte(in) << 8 | readByte(in);
    }

    /** An i32 length and that many bytes. */
    public static byte[] readBytes(InputStream in) throws IOException {
        int len = readLength(in);
        if (len < 0) {
            throw new EOFException();
        }
        byte[] b = new byte[len];
        readFully(in, b);
        return b;
    }

    public static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void skip(InputStream in, int n) throws IOException {
        while (n > 0) {
            long k = in.skip(n);
            if (k <= 0) {
                readByte(in);
                k = 1;
            }
            n -= (int) k;
        }
    }

    /**
     * A field set: u8 count, then count times (u8 tag, u16 length, bytes); each field goes to
     * item.readField(tag, data), with null for an empty value.
     */
    public static void readFields(InputStream in, FormItem item) throws IOException {
        int count = readByte(in);
        for (int i = 0; i < count; i++) {
            byte tag = (byte) readByte(in);
            item.readField(tag, readFieldData(in));
        }
    }

    /** A page's header: a field set whose fields go to form.readField (the flags start at 0). */
    public static void readHeader(InputStream in, ItemForm form) throws IOException {
        form.pageFlags = 0;
        int count = readByte(in);
        for (int i = 0; i < count; i++) {
            byte tag = (byte) readByte(in);
            form.readField(tag, readFieldData(in));
        }
    }

    /** A field's value: u16 length and the bytes, null when empty. */
    private static byte[] readFieldData(InputStream in) throws IOException {
        int len = readByte(in) << 8 | readByte(in);
        byte[] data = null;
        if (len > 0) {
            data = new byte[len];
            readFully(in, data);
        }
        return data;
    }

    /** A u16 length and the bytes as a string (writeBlock's), null when empty or at the end of the stream. */
    public static String readBlockString(InputStream in) throws IOException {
        int len = in.read() << 8 | in.read();
        if (len <= 0) {
            return null;
        }
        byte[] b = new byte[len];
        readFully(in, b);
        return StringUtil.fromBytes(b);
    }

    /** Page bodies travel uncompressed: the stream itself. */
    public static InputStream unpack(ByteArrayInputStream in) {
        return in;
    }

    /** Reads the body's flag byte (0 = plain) and returns the stream positioned at the fields. */
    public static InputStream decodeStream(InputStream in) throws IOException {
        in.read();
        return in;
    }

    /** Big-endian value of 1 to 4 bytes; no bytes give 0. */
    public static int toInt(byte[] b) {
        int v = 0;
        if (b != null) {
            for (int i = 0; i < b.length && i < 4; i++) {
                v = v << 8 | (b[i] & 0xff);
            }
        }
        return v;
    }

    /** The u16 at b[off]. */
    public static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
    }

    // writing

    public static void writeInt(OutputStream out, int v) throws IOException {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    public static void writeShort(OutputStream out, short v) throws IOException {
        out.write(v >>> 8);
        out.write(v);
    }

    /** An i32 length and the bytes (null is written as empty). */
    public static void writeBytes(OutputStream out, byte[] b) throws IOException {
        int len = (b == null) ? 0 : b.length;
        writeInt(out, len);
        if (len > 0) {
            out.write(b, 0, len);
        }
    }

    /** A u16 length and the bytes. */
    public static void writeBlock(OutputStream out, byte[] b) throws IOException {
        int len = (b == null) ? 0 : b.length;
        out.write(len >>> 8);
        out.write(len);
        if (len > 0) {
            out.write(b, 0, len);
        }
    }

    /** A u8 length and the bytes. */
    public static void writeShortBlock(OutputStream out, byte[] b) throws IOException {
        int len = (b == null) ? 0 : b.length;
        out.write(len);
        if (len > 0) {
            out.write(b, 0, len);
        }
    }

    /** The bytes alone, without a length. */
    public static void writeData(OutputStream out, byte[] b) throws IOException {
        if (b != null) {
            out.write(b, 0, b.length);
        }
    }

    public static byte[] shortBytes(short v) {
        return new byte[] { (byte) (v >> 8), (byte) v };
    }

    public static byte[] toBytes(ByteArrayOutputStream out) {
        return out == null ? null : out.toByteArray();
    }

    /** A new buffer, or null when memory runs out. */
    public static byte[] allocate(int size) {
        try {
            return new byte[size];
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    // ids

    /** A String no other call of this run returns (base 36 of a strictly increasing clock value). */
    public static synchronized String createRequestId() {
        long now = System.currentTimeMillis();
        lastId = (now > lastId) ? now : lastId + 1;
        return Long.toString(lastId, 36);
    }

    // comparisons and lists

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /** The guard before a decoded value is used: it must exist. */
    public static boolean accept(Object value, Object owner) {
        return value != null;
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /**
     * Inserts item into v, whose elements lo..hi are sorted by compareTo: at index when index >= 0,
     * otherwise after the last element in lo..hi that does not compare greater (binary search).
     */
    public static void insertItem(Vector v, Item item, int index, int lo, int hi) {
        if (index < 0) {
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (item.compareTo((Item) v.elementAt(mid)) < 0) {
                    hi = mid - 1;
                } else {
                    lo = mid + 1;
                }
            }
            index = lo;
        }
        v.insertElementAt(item, index);
    }

    /** Puts item into v among the elements lo..hi, which are sorted by compareTo (map: unused by the sort). */
    public static void moveItem(Vector v, Item item, Object map, int lo, int hi) {
        insertItem(v, item, -1, lo, hi);
    }

    /** Replaces the contents of dst with those of src. */
    public static void setItems(Vector src, Vector dst) {
        dst.removeAllElements();
        for (int i = 0; i < src.size(); i++) {
            dst.addElement(src.elementAt(i));
        }
    }

    // messages

    /** A modal message waits, as ProcessTask does, until the user closes it (call it off the event thread). */
    public static void show(AlertScreen screen, String text, boolean modal, int type) {
        if (screen != null) {
            screen.showMessage(text, type);
            while (modal && screen.alert != null) {
                try { Thread.sleep(200); } catch (Exception e) {}
            }
        }
    }

    public static void show(AlertScreen screen, String text, boolean modal) {
        show(screen, text, modal, 1);
    }

    // drawing

    /** A filled box with an outer border and light top/left, dark bottom/right inner edges; -1 skips a part. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int light, int dark) {
        if (fill >= 0) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        if (border >= 0) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
            x++;
            y++;
            w -= 2;
            h -= 2;
        }
        if (light >= 0) {
            g.setColor(light);
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
        }
        if (dark >= 0) {
            g.setColor(dark);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
    }

    /** A box from (x,y) to (x+w,y+h): fill, then border, then each edge in its own colour; -1 skips a part. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int border, int top, int left, int bottom, int right) {
        if (fill >= 0) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        if (border >= 0) {
            g.setColor(border);
            g.drawRect(x, y, w, h);
        }
        if (top >= 0) {
            g.setColor(top);
            g.drawLine(x, y, x + w, y);
        }
        if (left >= 0) {
            g.setColor(left);
            g.drawLine(x, y, x, y + h);
        }
        if (bottom >= 0) {
            g.setColor(bottom);
            g.drawLine(x, y + h, x + w, y + h);
        }
        if (right >= 0) {
            g.setColor(right);
            g.drawLine(x + w, y, x + w, y + h);
        }
    }

    /** Text with a 1-pixel shadow to the lower right (none when shadowColor is negative). */
    public static void drawText(Graphics g, String text, int x, int y, int shadowColor, int color) {
        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The image scaled down, keeping its proportions, to at most maxWidth pixels wide. */
    public static Image scaleImage(Image img, int maxWidth) {
        if (img == null || maxWidth <= 0 || img.getWidth() <= maxWidth) {
            return img;
        }
        return resize(img, maxWidth, Math.max(1, img.getHeight() * maxWidth / img.getWidth()));
    }

    /** Nearest-neighbour copy of img at w x h, keeping transparency. */
    static Image resize(Image img, int w, int h) {
        int sw = img.getWidth();
        int sh = img.getHeight();
        int[] src = new int[sw];
        int[] dst = new int[w * h];
        int lastRow = -1;
        for (int y = 0; y < h; y++) {
            int sy = y * sh / h;
            if (sy != lastRow) {
                img.getRGB(src, 0, sw, 0, sy, sw, 1);
                lastRow = sy;
            }
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = src[x * sw / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    /** The icon for a file, chosen by its extension. */
    public static Image iconFor(String fileName) {
        String name = StringUtil.nullToEmpty(fileName).toLowerCase();
        int dot = name.lastIndexOf('.');
        String ext = (dot < 0) ? "" : name.substring(dot) + ".";
        if (".jpg.jpeg.png.gif.bmp.tif.tiff.".indexOf(ext) >= 0 && ext.length() > 1) {
            return Icons.get(Icons.FILE_IMAGE);
        }
        if (".mp3.amr.wav.mid.midi.aac.m4a.ogg.".indexOf(ext) >= 0 && ext.length() > 1) {
            return Icons.get(Icons.FILE_AUDIO);
        }
        if (".3gp.mp4.avi.mpg.mpeg.".indexOf(ext) >= 0 && ext.length() > 1) {
            return Icons.get(Icons.FILE_VIDEO);
        }
        return Icons.get(Icons.ICON_FILE);
    }
}
