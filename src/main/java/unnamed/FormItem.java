package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entry of an ItemForm. Flags: 2 = break the line after the item, 4 = centre, 8 = right-align.
 * A page item is a u8 type code and a field set (Dialogs.readFields); tags 80-90 are common to all items.
 */
public abstract class FormItem {
    public static final int DEFAULT_FLAGS = 2;
    public static boolean mirrored, rtl;
    public static String ellipsis = "...";

    public ItemForm form;
    public int flags;
    public short x;
    public int y, width, height, indent, rowHeight;
    public int bgColor = -1, textColor = -1;
    public boolean hidden, nested;
    private boolean selectable;
    private String name, href, target, formId, action, label, value;
    private Object data;

    public FormItem(ItemForm form, int flags) {
        this.form = form;
        this.flags = flags;
    }

    /** Reads one item of a page: its type code, then its fields; an unknown type is skipped and gives null. */
    public static FormItem read(ItemForm form, InputStream in) throws IOException {
        int type = in.read();
        switch (type) {
        case 1: return new TextItem(form, in);
        case 2: return new ImageItem(form, in);
        case 3: return new MessageItem(form, in);
        case 4: return new LineItem(form, in);
        case 5: return new InputField(form, in);
        case 6: return new FormButton(form, in);
        case 7: return new CheckBoxField(form, in);
        case 8: return new ChoiceItem(form, in);
        case 9: return new CommandItem(form, in);
        case 10: return new BinaryItem(form, in);
        case 11: return new Toolbar(form, in);
        case 12: return new TabBar(form, in);
        default:
            for (int n = type < 0 ? 0 : in.read(); n > 0; n--) {
                in.read();
                Dialogs.skip(in, in.read() << 8 | in.read());
            }
            return null;
        }
    }

    public void readField(byte tag, byte[] data) throws IOException {
        String s = StringUtil.fromBytes(data);
        switch (tag) {
        case 80: this.href = s; break;
        case 81: this.target = s; break;
        case 82: this.formId = s; break;
        case 83: this.flags = Dialogs.toInt(data); break;
        case 84: this.bgColor = Dialogs.toInt(data); break;
        case 85: this.textColor = Dialogs.toInt(data); break;
        case 86: this.action = s; break;
        case 87: this.label = s; break;
        case 88: case 90: this.name = s; break;
        case 89: this.value = s; break;
        default: break;
        }
    }

    // ---- layout and drawing ----

    /**
     * Places the item at (x,y), or at (lineX,lineY) when it does not fit in maxWidth; out gets the next x, the
     * next y (top of the line) and this item's bottom. The default is a block of the full width on its own line.
     */
    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        startBlock(x, y, lineX, lineY, maxWidth);
        endBlock(getPreferredHeight(), lineX, out);
    }

    /** Places a block at (x,y), or at (lineX,lineY) when x is past the line's start; it spans to maxWidth. */
    protected final void startBlock(short x, int y, short lineX, int lineY, short maxWidth) {
        if (x > lineX) {
            x = lineX;
            y = lineY;
        }
        this.x = x;
        this.indent = x;
        this.y = y;
        this.width = maxWidth - x;
    }

    /** Gives the block placed by startBlock its height; out gets the start of the line under it. */
    protected final void endBlock(int height, short lineX, int[] out) {
        this.height = this.rowHeight = height;
        out[0] = lineX;
        out[1] = out[2] = this.y + this.height;
    }

    /** An item that takes no room: it sits at (x,y) and the flow goes on from there. */
    protected final void layoutEmpty(short x, int y, int[] out) {
        this.x = x;
        this.y = y;
        this.width = this.height = 0;
        out[0] = x;
        out[1] = y;
        out[2] = y;
    }

    /**
     * Lays out the items c (the hidden ones skipped when skipHidden) flowing from (left,top), each new line
     * starting at left, within maxWidth; gives their bottom.
     */
    static int layoutChildren(Vector c, Font f, int left, int top, short maxWidth, boolean skipHidden) {
        int[] o = new int[3];
        int cx = left, cy = top, bottom = top;
        synchronized (c) {
            for (int i = 0; i < c.size(); i++) {
                FormItem it = (FormItem) c.elementAt(i);
                if (skipHidden && it.hidden) {
                    continue;
                }
                it.layout(f, (short) cx, cy, (short) left, bottom, maxWidth, o);
                it.height = o[2] - it.y;
                bottom = Math.max(bottom, o[2]);
                if (o[0] <= left && o[1] > cy) {
                    cy = bottom = Math.max(o[1], bottom);
                } else {
                    cy = o[1];
                }
                cx = o[0];
            }
        }
        return bottom;
    }

    /** Draws the items c laid out by layoutChildren (the hidden ones skipped when skipHidden), each in font f. */
    protected final void paintChildren(Vector c, Font f, Graphics g, int x, int y, int width, int offsetY, boolean skipHidden) {
        synchronized (c) {
            for (int i = 0; i < c.size(); i++) {
                FormItem it = (FormItem) c.elementAt(i);
                if (!skipHidden || !it.hidden) {
                    g.setFont(f);
                    it.paint(g, x, y, width, offsetY + it.y - this.y, false);
                }
            }
        }
    }

    /**
     * Wraps text in font f flowing on from (x,y), or from (lineX,lineY) when it starts on a new line; sets the
     * item's place and height and out as layout does, and gives the lines.
     */
    protected final Vector flowText(String text, Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        Vector v = new Vector();
        TextWrapper.getInstance().wrap(StringUtil.nullToEmpty(text), v, f, x, maxWidth, lineX, -1, this.flags & 12);
        this.x = x;
        this.y = y;
        if (!v.isEmpty() && v.firstElement() == TextLine.EMPTY) {
            v.removeElementAt(0);
            this.x = lineX;
            this.y = lineY;
        }
        int fh = f.getHeight();
        this.height = Math.max(1, v.size()) * fh;
        TextLine last = v.isEmpty() ? null : (TextLine) v.lastElement();
        out[0] = last == null ? this.x : last.x + last.width;
        out[1] = this.y + this.height - fh;
        out[2] = this.y + this.height;
        if ((this.flags & 2) != 0) {
            out[0] = lineX;
            out[1] = out[2];
        }
        return v;
    }

    /** Whether (px,py) is on one of the lines (in font f) that flowText gave. */
    protected final boolean linesContain(Vector lines, Font f, int px, int py) {
        int fh = f.getHeight();
        for (int i = 0; i < lines.size(); i++) {
            TextLine l = (TextLine) lines.elementAt(i);
            if (Dialogs.contains(px, py, l.x, this.y + i * fh, l.width, fh)) {
                return true;
            }
        }
        return false;
    }

    /** Draws text's lines (from flowText) in font f from top, in color, each over a fill of colour fill (none when fill < 0). */
    protected static void paintLines(Graphics g, Vector lines, String text, Font f, int x, int top, int fill, int color) {
        g.setFont(f);
        int fh = f.getHeight();
        for (int i = 0; i < lines.size(); i++) {
            TextLine l = (TextLine) lines.elementAt(i);
            int ly = top + i * fh;
            if (fill >= 0) {
                g.setColor(fill);
                g.fillRect(x + l.x, ly, l.width, fh);
            }
            g.setColor(color);
            g.drawSubstring(text, l.start, l.len, x + l.x, ly, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A list row's start: its highlight when focused, then the icon (if any) 2 in from left, centred; gives the x after the icon and gap. */
    protected final int paintRowStart(Graphics g, int left, int top, boolean focused, Image icon, int gap) {
        int h = getHeight();
        if (focused) {
            g.setColor(Theme.highlightColor);
            g.fillRect(left, top, this.width, h);
        }
        int tx = left + 2;
        if (icon != null) {
            g.drawImage(icon, tx, top + (h - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            tx += icon.getWidth() + gap;
        }
        return tx;
    }

    /** The height of a default block item (ChoiceItem: the label and box rows). */
    public int getPreferredHeight() {
        return Icons.ICON_SIZE + 4;
    }

    public int getRowHeight() {
        return this.rowHeight;
    }

    public int getHeight() {
        return this.height;
    }

    /** Draws the item at (x + its x, y + offsetY). */
    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
    }

    public boolean contains(int px, int py) {
        return Dialogs.contains(px, py, this.x, this.y, this.width, getHeight());
    }

    // ---- focus and action ----

    public boolean isFocusable() {
        return isSelectable();
    }

    public boolean isSelectable() {
        return this.selectable || this.href != null;
    }

    public FormItem setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    /** FIRE or a tap on the item. */
    public void activate() {
        openPopup();
    }

    public void openPopup() {
        if (this.href != null && this.form != null) {
            this.form.navigateTo(this);
        }
    }

    /** Shows (true) or hides the item, as a filter does. */
    public void setShown(boolean shown, boolean relayout) {
        this.hidden = !shown;
        if (relayout) {
            ItemForm.invalidateLayout();
        }
    }

    public final void markNested() {
        this.nested = true;
    }

    public FormItem copy(String newName) {
        return null;
    }

    // ---- flags and names ----

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return this.href;
    }

    public String getTarget() {
        return this.target;
    }

    public String getFormId() {
        return this.formId;
    }

    public String getAction() {
        return this.action;
    }

    public String getLabel() {
        return this.label;
    }

    public Object getData() {
        return this.data;
    }

    public FormItem setData(Object data) {
        this.data = data;
        return this;
    }

    // ---- properties ----

    public String getProperty(String key) {
        return StringUtil.equals("name", key, true) ? this.name : StringUtil.equals("href", key, true) ? this.href
                : StringUtil.equals("label", key, true) ? this.label : StringUtil.equals("value", key, true) ? this.value : null;
    }

    public void setProperty(String key, String v) {
        if (StringUtil.equals("name", key, true)) {
            this.name = v;
        } else if (StringUtil.equals("href", key, true)) {
            this.href = v;
        } else if (StringUtil.equals("label", key, true)) {
            this.label = v;
        } else if (StringUtil.equals("value", key, true)) {
            this.value = v;
        }
    }

    public int getIntProperty(String key) {
        return StringUtil.equals("flags", key, true) ? this.flags : 0;
    }

    public void setIntProperty(String key, int v) {
        if (StringUtil.equals("flags", key, true)) {
            this.flags = v;
            ItemForm.invalidateLayout();
        }
    }

    // ---- submission ----

    /** The submitted value (ChoiceItem: the value of the picked entry). */
    public String getSubmitValue() {
        return StringUtil.nullToEmpty(this.value);
    }

    public Object getValue() {
        return getSubmitValue();
    }

    /** One submitted record: the name and the value. */
    public void write(OutputStream out) throws IOException {
        Dialogs.writeBlock(out, StringUtil.toBytes(StringUtil.nullToEmpty(this.name)));
        Dialogs.writeBytes(out, StringUtil.toBytes(getSubmitValue()));
    }
}
