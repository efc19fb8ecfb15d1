package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public final class TextUtil extends StringUtil {
    /** Appends the %XX form of value's text in the given charset to sb. */
    public static void urlEncode(Object value, String charset, StringBuffer sb) {
        String s = (value == null) ? "" : value.toString();
        byte[] b;
        try {
            b = s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            b = toBytes(s);
        }
        appendEncoded(b, sb);
    }

    /** A text line as displayed: never null, without surrounding blanks. */
    public static String format(String s) {
        return nullToEmpty(s).trim();
    }

    /** Draws s[off,off+len) at (x,y), cut with ellipsis to fit maxW pixels. */
    public static void drawClipped(String s, int off, int len, int maxW, Graphics g, int x, int y, String ellipsis) {
        g.drawString(fit(s.substring(off, off + len), maxW, g.getFont(), nullToEmpty(ellipsis)), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
