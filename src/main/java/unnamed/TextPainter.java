package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPainter {
    /**
     * Draws s[off, off + len) cut to maxW pixels at (x,y) in color, over a bgColor box, with a shadowColor copy one
     * pixel down-right and a lineColor underline (each negative: none); flags 4 centres, 8 right-aligns.
     */
    public static void drawText(Graphics g, String s, int off, int len, int maxW, int x, int y, int color, int bgColor,
            int shadowColor, int lineColor, int flags) {
        int h = g.getFont().getHeight();
        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(x, y, maxW, h);
        }
        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            StringUtil.drawString(s, off, len, maxW, g, x + 1, y + 1, flags);
        }
        g.setColor(color);
        StringUtil.drawString(s, off, len, maxW, g, x, y, flags);
        if (lineColor >= 0) {
            g.setColor(lineColor);
            g.drawLine(x, y + h - 1, x + maxW - 1, y + h - 1);
        }
    }
}
