package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text on a page, wrapped and flowing on from the previous item; with an href it is a link (underlined,
 * selectable). Page tags: 1 text, 2 style (1 bold, 2 italic, 4 underlined), 3 colour, 4 font size (0 small,
 * 1 medium, 2 large), 5 wrap (1 = split into words so it flows around other items).
 */
public class TextItem extends FormItem {
    private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

    public String text;
    public int color = -1;
    public int style;
    public int font = -1;
    public boolean wrap;
    private Vector lines = new Vector();
    private Font usedFont = AlertScreen.font;

    public TextItem(ItemForm form, String text, int style, int color, int font, String href) {
        super(form, 0);
        this.text = text;
        this.style = style;
        this.color = color;
        this.font = font;
        if (href != null) {
            setProperty("href", href);
        }
    }

    public TextItem(ItemForm form, InputStream in) throws IOException {
        super(form, 0);
        Dialogs.readFields(in, this);
    }

    /**
     * Adds text word by word (each word with its following space a TextItem styled like the template) to into,
     * the form's items or a group's children, so that the words flow around the items beside them.
     */
    public static void splitText(ItemForm form, java.util.Vector into, String text, int x, int y, int style, int color, int font, String href,
            boolean keepTemplate, TextItem template) {
        int start = 0, n = text.length();
        while (start < n) {
            int sp = text.indexOf(' ', start);
            int end = sp < 0 ? n : sp + 1;
            TextItem t = new TextItem(form, text.substring(start, end), style, color, font, href);
            t.flags = template.flags & ~2;
            t.bgColor = template.bgColor;
            if (into == form.items) {
                form.append(t);
            } else {
                into.addElement(t);
                t.markNested();
            }
            start = end;
        }
        if (keepTemplate) {
            form.append(template);
        }
    }

    public void readField(byte tag, byte[] data) throws IOException {
        switch (tag) {
        case 1: this.text = StringUtil.fromBytes(data); break;
        case 2: this.style = Dialogs.toInt(data); break;
        case 3: this.color = Dialogs.toInt(data); break;
        case 4: this.font = Dialogs.toInt(data); break;
        case 5: this.wrap = Dialogs.toInt(data) != 0; break;
        default: super.readField(tag, data); break;
        }
    }

    private Font fontFor(Font f) {
        int st = ((this.style & 1) != 0 ? Font.STYLE_BOLD : 0) | ((this.style & 2) != 0 ? Font.STYLE_ITALIC : 0)
                | ((this.style & 4) != 0 || !StringUtil.isEmpty(getHref()) ? Font.STYLE_UNDERLINED : 0);
        if (st == 0 && this.font < 0) {
            return f;
        }
        return Font.getFont(f.getFace(), st, this.font < 0 ? f.getSize() : SIZES[Math.min(this.font, SIZES.length - 1)]);
    }

    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        Font tf = fontFor(f);
        this.usedFont = tf;
        Vector v = new Vector();
        TextWrapper.getInstance().wrap(StringUtil.nullToEmpty(this.text), v, tf, x, maxWidth, lineX, -1, this.flags & 12);
        this.x = x;
        this.y = y;
        if (!v.isEmpty() && v.firstElement() == TextLine.EMPTY) {
            v.removeElementAt(0);
            this.x = lineX;
            this.y = lineY;
        }
        int fh = tf.getHeight();
        this.lines = v;
        this.height = this.rowHeight = Math.max(1, v.size()) * fh;
        TextLine last = v.isEmpty() ? null : (TextLine) v.lastElement();
        out[0] = last == null ? this.x : last.x + last.width;
        out[1] = this.y + this.height - fh;
        out[2] = this.y + this.height;
        if ((this.flags & 2) != 0) {
            out[0] = lineX;
            out[1] = out[2];
        }
    }

    public boolean contains(int px, int py) {
        int fh = this.usedFont.getHeight();
        for (int i = 0; i < this.lines.size(); i++) {
            TextLine l = (TextLine) this.lines.elementAt(i);
            if (Dialogs.contains(px, py, l.x, this.y + i * fh, l.width, fh)) {
                return true;
            }
        }
        return false;
    }

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        g.setFont(this.usedFont);
        int fh = this.usedFont.getHeight();
        for (int i = 0; i < this.lines.size(); i++) {
            TextLine l = (TextLine) this.lines.elementAt(i);
            int ly = y + offsetY + i * fh;
            if (focused || this.bgColor >= 0) {
                g.setColor(focused ? Colors.FOCUS : this.bgColor);
                g.fillRect(x + l.x, ly, l.width, fh);
            }
            g.setColor(this.color >= 0 ? this.color : this.textColor >= 0 ? this.textColor : Colors.TEXT);
            g.drawSubstring(this.text, l.start, l.len, x + l.x, ly, Graphics.TOP | Graphics.LEFT);
        }
    }
}
