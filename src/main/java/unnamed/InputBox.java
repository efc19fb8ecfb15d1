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
        this.lines = flowText(this.text, f, x, y, lineX, lineY, maxWidth, out);
    }

    public boolean contains(int px, int py) {
        return linesContain(this.lines, this.font, px, py);
    }

    public final void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        paintText(g, x, y, width, offsetY, focused);
    }

    /** Draws line i at (x + its x, y + offsetY + i lines), offsetY being this item's top on the screen. */
    public final void paintText(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        paintLines(g, this.lines, this.text, this.font, x, y + offsetY, this.bgColor, this.textColor >= 0 ? this.textColor : Colors.TEXT);
    }
}
