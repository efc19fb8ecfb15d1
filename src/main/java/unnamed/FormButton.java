/*
 * A clickable button on a page form, read from a tagged field stream. Tags it does not know go to
 * FormItem. layout sizes the button to its label and flows it inline or onto a new line. paint
 * draws a rounded box with the label centred. Activating it asks the form to navigate with this
 * item.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A button of a page form. Page tags: 1 name, 2 label (also its value), 3 submit (1: sends the items whose
 * form id contains its own to its href, or to the page), 4 method (GET or POST).
 */
public class FormButton extends FormItem {
    private boolean submit;
    private String method;

    public FormButton(ItemForm form, InputStream in) throws IOException {
        // Flags 2 put the button on its own line by default; tag 83 can replace them.
        super(form, 2);
        Dialogs.readFields(in, this);
    }

    public void readField(byte tag, byte[] data) throws IOException {
        switch (tag) {
        case 1: setName(StringUtil.fromBytes(data)); break;
        case 2:
            // The same text fills both label and value, so the button submits what it shows.
            setProperty("label", StringUtil.fromBytes(data));
            setProperty("value", StringUtil.fromBytes(data));
            break;
        // Any nonzero integer turns submit on.
        case 3: this.submit = Dialogs.toInt(data) != 0; break;
        case 4: this.method = StringUtil.fromBytes(data); break;
        default: super.readField(tag, data); break;
        }
    }

    public final boolean isSubmit() {
        return this.submit;
    }

    public final String getMethod() {
        return this.method;
    }

    /** The button's text, which it also submits. */
    public String getValue() {
        return getSubmitValue();
    }

    public boolean isSelectable() {
        // Always selectable, with or without an href.
        return true;
    }

    public void activate() {
        if (this.form != null) {
            this.form.navigateTo(this);
        }
    }

    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        // The width is the label width plus 12 of padding, capped at the line width maxWidth -
        // lineX.
        int w = Math.min(f.stringWidth(StringUtil.nullToEmpty(getLabel())) + 12, maxWidth - lineX);
        // The button wraps only when it is past the line start and would overflow. For example,
        // with lineX 0, x 100, w 60 and maxWidth 140, 160 > 140 moves it to (0, lineY).
        if (x > lineX && x + w > maxWidth) {
            x = lineX;
            y = lineY;
        }
        this.x = x;
        this.indent = x;
        this.y = y;
        this.width = w;
        this.height = this.rowHeight = f.getHeight() + 6;
        boolean own = (this.flags & 2) != 0;
        // With flag 2 the next item starts on a fresh line below. Without it, the next item
        // follows 2 pixels to the right on the same line.
        out[0] = own ? lineX : (short) (x + w + 2);
        out[1] = own ? y + this.height : y;
        out[2] = y + this.height;
    }

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        // The box is drawn 1 pixel down and 2 pixels shorter than the row, leaving a gap between
        // stacked buttons.
        int left = x + this.x, top = y + offsetY + 1;
        g.setColor(focused ? Colors.BOX_FILL : Colors.BOX_BG);
        g.fillRoundRect(left, top, this.width - 1, this.height - 2, 6, 6);
        g.setColor(focused ? Colors.BOX_BORDER : 0x808080);
        g.drawRoundRect(left, top, this.width - 1, this.height - 2, 6, 6);
        g.setColor(this.textColor >= 0 ? this.textColor : Colors.TEXT);
        // The label is centred on the button's middle, 2 pixels below the box top.
        g.drawString(StringUtil.nullToEmpty(getLabel()), left + this.width / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
    }
}
