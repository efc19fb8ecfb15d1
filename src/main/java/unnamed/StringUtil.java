/*
 * String helpers that tolerate null: UTF-8 conversion with a platform-charset fallback, comparison
 * and search, replace, tag stripping, splitting and parameter parsing, percent-encoding, and
 * drawing text cut to a pixel width. Most methods return null, false, -1 or the input unchanged
 * for null input instead of throwing.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StringUtil {
    /**
     * The lower-case two-letter language of the platform locale, or "en" when it is missing or too
     * short; "EN-us" gives "en".
     */
    public static String language = languageOf(Strings.locale);

    private static String languageOf(String locale) {
        if (locale == null || locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String orDefault(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    // UTF-8

    public static String decode(byte[] b, int off, int len) {
        if (b == null) {
            return null;
        }
        // Falls back to the platform default charset if UTF-8 is not supported.
        try {
            return new String(b, off, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b, off, len);
        }
    }

    public static String fromBytes(byte[] b) {
        return b == null ? null : decode(b, 0, b.length);
    }

    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    // comparison

    public static boolean equals(String a, String b, boolean ignoreCase) {
        // Two nulls are equal; a single null equals nothing.
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static int compare(String a, String b) {
        // Null sorts before any string: compare(null, "a") is 0 - 1 = -1, and two nulls give 0.
        if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        return a.compareTo(b);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean startsWith(byte[] b, byte[] prefix, int off) {
        // The length check keeps every b[off + i] read below inside the array.
        if (b == null || prefix == null || off < 0 || b.length - off < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (b[off + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean endsWith(String s, String suffix) {
        // Case-insensitive, unlike String.endsWith, so "PIC.JPG" ends with ".jpg".
        return s != null && suffix != null && s.toLowerCase().endsWith(suffix.toLowerCase());
    }

    public static int indexOfFrom(String s, String part, int from) {
        if (s == null || part == null) {
            return -1;
        }
        // Case-insensitive search; from follows String.indexOf rules.
        return s.toLowerCase().indexOf(part.toLowerCase(), from);
    }

    // editing

    public static String replace(String s, String from, String to) {
        if (s == null || isEmpty(from)) {
            return s;
        }
        // With no match, s itself is returned and no buffer is built.
        int i = s.indexOf(from);
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        // Each pass copies the text before the match, then the replacement, and resumes after the
        // match, so inserted text is never searched: replace("aaa", "a", "ab") gives "ababab".
        for (; i >= 0; i = s.indexOf(from, start)) {
            sb.append(s.substring(start, i)).append(nullToEmpty(to));
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    /** Plural of a count text such as "3 alert": an "s" is added unless n is 1. */
    public static String plural(String s, int n) {
        // A count of 1 or a word already ending in "s" is left alone; plural("alert", 3) gives
        // "alerts".
        if (s == null || n == 1 || s.endsWith("s")) {
            return s;
        }
        return s + "s";
    }

    public static int parseInt(String s, int radix, int def) {
        if (isEmpty(s)) {
            return def;
        }
        s = s.trim();
        // A leading '#' is dropped for any radix, but "0x" only for radix 16, so "#FF0000" and
        // "0xFF0000" both give 16711680.
        if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (radix == 16 && (s.startsWith("0x") || s.startsWith("0X"))) {
            s = s.substring(2);
        }
        try {
            // Parsing as a long and casting keeps the low 32 bits, so "FFFFFFFF" in radix 16 gives
            // -1 rather than failing; bad digits give def.
            return (int) Long.parseLong(s, radix);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The text without markup tags, with the basic entities resolved. */
    public static String plainText(String s) {
        // Text with no '<' and no '&' is returned as it is.
        if (s == null || (s.indexOf('<') < 0 && s.indexOf('&') < 0)) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        boolean inTag = false;
        // Everything from '<' to the next '>' is dropped; a '<' with no closing '>' drops the rest
        // of the text.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                inTag = true;
            } else if (c == '>' && inTag) {
                inTag = false;
            } else if (!inTag) {
                sb.append(c);
            }
        }
        String t = replace(sb.toString(), "&lt;", "<");
        t = replace(t, "&gt;", ">");
        t = replace(t, "&quot;", "\"");
        t = replace(t, "&nbsp;", " ");
        // "&amp;" is resolved last, so "&amp;lt;" ends as the literal "&lt;" and not "<".
        return replace(t, "&amp;", "&");
    }

    /** The parts between separators; empty parts are dropped and null gives no parts. */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        if (s != null) {
            int start = 0;
            // The <= bound lets the last part be taken. split("a,,b", ",") gives {"a", "b"}
            // because the empty part between the commas is skipped.
            while (start <= s.length()) {
                int i = s.indexOf(sep, start);
                if (i < 0) {
                    i = s.length();
                }
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + sep.length();
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** s without any leading repetitions of prefix. */
    public static String removePrefix(String s, String prefix) {
        if (s == null || isEmpty(prefix)) {
            return s;
        }
        // Every repetition goes: removePrefix("//a/b", "/") gives "a/b".
        while (s.startsWith(prefix)) {
            s = s.substring(prefix.length());
        }
        return s;
    }

    public static String trimSlashes(String s) {
        return removePrefix(s, "/");
    }

    /** The last path segment of a path or URL. */
    public static String fileName(String path) {
        if (path == null) {
            return null;
        }
        // With no '/' the whole path is returned, since lastIndexOf gives -1 and the cut starts at
        // 0.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // URLs

    public static String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();
        appendEncoded(toBytes(s), sb);
        return sb.toString();
    }

    static void appendEncoded(byte[] b, StringBuffer sb) {
        if (b == null) {
            return;
        }
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            // Only letters, digits and - _ . ~ pass through. Every other byte becomes %XX in
            // upper-case hex, so a space gives "%20" and "é" (two UTF-8 bytes) gives "%C3%A9".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
    }

    /** Two values joined by "|" into one parameter (e.g. device id and locale). */
    public static String combine(String a, String b) {
        // Null sides become empty, so combine(null, "en") gives "|en".
        return nullToEmpty(a) + "|" + nullToEmpty(b);
    }

    /** Puts each "name=value" part of s (parts separated by sep) into out. */
    public static void parseParams(String s, Hashtable out, String sep) {
        String[] parts = split(s, sep);
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // A part that starts with '=' has no name and is skipped. A part without '=' is stored
            // with an empty value, and a later duplicate name overwrites the earlier one.
            if (eq > 0) {
                out.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            } else if (eq < 0) {
                out.put(parts[i], "");
            }
        }
    }

    // drawing

    /** Draws s[off,off+len) within maxW pixels from x, centred (flag 4) or right-aligned (flag 8), cut to fit. */
    public static void drawString(String s, int off, int len, int maxW, Graphics g, int x, int y, int flags) {
        Font f = g.getFont();
        // The text is cut before it is aligned, so alignment uses the width actually drawn.
        String t = fit(s.substring(off, off + len), maxW, f, "");
        int w = f.stringWidth(t);
        // Right alignment wins when both flag 8 and flag 4 are set.
        if ((flags & 8) != 0) {
            x += maxW - w;
        } else if ((flags & 4) != 0) {
            x += (maxW - w) / 2;
        }
        g.drawString(t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** s, or its longest prefix plus ellipsis that fits maxW pixels. */
    static String fit(String s, int maxW, Font f, String ellipsis) {
        if (f.stringWidth(s) <= maxW) {
            return s;
        }
        int n = s.length();
        // Drops one character at a time until the prefix plus ellipsis fits. When nothing fits,
        // only the ellipsis is returned, even if it is wider than maxW.
        while (n > 0 && f.substringWidth(s, 0, n) + f.stringWidth(ellipsis) > maxW) {
            n--;
        }
        return s.substring(0, n) + ellipsis;
    }
}
