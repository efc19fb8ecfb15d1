package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start (kind 1) or end (kind 2) of a group of items flowing side by side, as thumbnails: a line break
 * with an optional label and a gap of the given spacing.
 */
public class SpacerItem extends FormItem {
    public byte kind;
    private String text;
    private int fixedWidth, spacing;

    /** width -1 spans the line; breakLine ends the line before the next item. */
    public SpacerItem(ItemForm form, String text, int width, boolean breakLine, byte kind) {
        super(form, breakLine ? 2 : 0);
        this.text = text;
        this.fixedWidth = width;
        this.kind = kind;
    }

    public SpacerItem setSelectable(boolean selectable) {
        super.setSelectable(selectable);
        return this;
    }

    /** The gap in pixels the item leaves. */
    public SpacerItem setSpacing(int spacing) {
        this.spacing = spacing;
        ItemForm.invalidateLayout();
        return this;
    }

    /** Only a gap between rows: the focus goes to the rows, which FIRE opens. */
    public boolean isFocusable() {
        return false;
    }

    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        startBlock(x, y, lineX, lineY, maxWidth);
        if (this.fixedWidth >= 0) {
            this.width = this.fixedWidth;
        }
        this.height = this.rowHeight = this.spacing + (StringUtil.isEmpty(this.text) ? 0 : f.getHeight());
        out[0] = (this.flags & 2) != 0 ? lineX : (short) (this.x + this.width);
        out[1] = (this.flags & 2) != 0 ? this.y + this.height : this.y;
        out[2] = this.y + this.height;
    }

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        if (!StringUtil.isEmpty(this.text)) {
            g.setColor(this.textColor >= 0 ? this.textColor : Colors.TEXT);
            g.drawString(this.text, x + this.x, y + offsetY + this.spacing / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
