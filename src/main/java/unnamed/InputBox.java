package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A wrapped text label, flowing on from where the previous item ends (CheckBoxField's text). */
public class InputBox extends FormItem {
    public String text;
    public Vector lines = new Vector();
    public String tag;
    private Font font = AlertScreen.font;

    public InputBox(ItemForm form, String text, int flags, int bgColor, int textColor) {
        super(form, flags);
        this.text = text;
        this.bgColor = bgColor;
        this.textColor = textColor;
    }

    public final void setText(String text) {
        this.text = text;
        ItemForm.invalidateLayout();
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        this.font = f;
        Vector v = new Vector();
        TextWrapper.getInstance().wrap(StringUtil.nullToEmpty(this.text), v, f, x, maxWidth, lineX, -1, this.flags & 12);
        this.x = x;
        this.y = y;
        if (!v.isEmpty() && v.firstElement() == TextLine.EMPTY) {
            v.removeElementAt(0);
            this.x = lineX;
            this.y = lineY;
        }
        int fh = f.getHeight();
        this.lines = v;
        this.height = Math.max(1, v.size()) * fh;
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
        int fh = this.font.getHeight();
        for (int i = 0; i < this.lines.size(); i++) {
            TextLine l = (TextLine) this.lines.elementAt(i);
            if (Dialogs.contains(px, py, l.x, this.y + i * fh, l.width, fh)) {
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        paintText(g, x, y, width, offsetY, focused);
    }

    /** Draws line i at (x + its x, y + offsetY + i lines), offsetY being this item's top on the screen. */
    public final void paintText(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        g.setFont(this.font);
        int fh = this.font.getHeight();
        for (int i = 0; i < this.lines.size(); i++) {
            TextLine l = (TextLine) this.lines.elementAt(i);
            int ly = y + offsetY + i * fh;
            if (this.bgColor >= 0) {
                g.setColor(this.bgColor);
                g.fillRect(x + l.x, ly, l.width, fh);
            }
            g.setColor(this.textColor >= 0 ? this.textColor : Colors.TEXT);
            g.drawSubstring(this.text, l.start, l.len, x + l.x, ly, Graphics.TOP | Graphics.LEFT);
        }
    }
}
