package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Breaks a text into TextLines at newlines and spaces (or inside a word too long for a line). */
public final class TextWrapper {
    private static final TextWrapper instance = new TextWrapper();

    public static TextWrapper getInstance() {
        return instance;
    }

    /**
     * The first line starts at x0, the others at lineX (negative: x0); lines end by maxX. At most maxLines lines
     * (negative: no limit). flags 4 centres and 8 right-aligns each line (negative: left). When not even a word
     * fits after x0, the first line is TextLine.EMPTY.
     */
    public final void wrap(String s, Vector out, Font f, int x0, int maxX, int lineX, int maxLines, int flags) {
        if (s == null) {
            return;
        }
        if (lineX < 0) {
            lineX = x0;
        }
        flags = flags < 0 ? 0 : flags;
        int n = s.length();
        int start = 0;
        int x = x0;
        while (maxLines < 0 || out.size() < maxLines) {
            int nl = s.indexOf('\n', start);
            if (nl < 0) {
                nl = n;
            }
            int avail = maxX - x;
            int i = start;
            int w = 0;
            int space = -1;
            while (i < nl) {
                int cw = f.charWidth(s.charAt(i));
                if (w + cw > avail) {
                    break;
                }
                if (s.charAt(i) == ' ') {
                    space = i;
                }
                w += cw;
                i++;
            }
            int end = i >= nl ? nl : s.charAt(i) == ' ' || space <= start ? i : space;
            if (end == start && start < nl) {
                if (x != lineX) {
                    out.addElement(TextLine.EMPTY);
                    x = lineX;
                    continue;
                }
                end = start + 1;
            }
            if (end == start) {
                out.addElement(TextLine.EMPTY);
            } else {
                w = f.substringWidth(s, start, end - start);
                int lx = (flags & 8) != 0 ? maxX - w : (flags & 4) != 0 ? x + (maxX - x - w) / 2 : x;
                out.addElement(new TextLine(start, end - start, lx, w));
            }
            if (end >= nl) {
                if (nl >= n) {
                    return;
                }
                start = nl + 1;
            } else {
                start = end;
                while (start < nl && s.charAt(start) == ' ') {
                    start++;
                }
            }
            x = lineX;
        }
    }
}
