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
    public static void splitText(ItemForm form, Vector into, String text, int x, int y, int style, int color, int font, String href,
            boolean keepTemplate, TextItem template) {
        int start = 0, n = text.length();
        while (start < n) {
            int sp = text.indexOf(' ', start);
            int end = sp < 0 ? n : sp + 1;
            TextItem t = new TextItem(form, text.substring(start, end), style, color, font, href);
            t.flags = template.flags & ~2;
            t.bgColor = template.bgColor;
            if (into == form.items) {
                form.addItem(t);
            } else {
                into.addElement(t);
                t.markNested();
            }
            start = end;
        }
        if (keepTemplate) {
            form.addItem(template);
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
        this.lines = flowText(this.text, tf, x, y, lineX, lineY, maxWidth, out);
        this.rowHeight = this.height;
    }

    public boolean contains(int px, int py) {
        return linesContain(this.lines, this.usedFont, px, py);
    }

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        paintLines(g, this.lines, this.text, this.usedFont, x, y + offsetY, focused ? Colors.FOCUS : this.bgColor,
                this.color >= 0 ? this.color : this.textColor >= 0 ? this.textColor : Colors.TEXT);
    }
}
