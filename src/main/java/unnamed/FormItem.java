package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An entry of an ItemForm. Flags: 2 = break the line after the item, 4 = centre, 8 = right-align.
 * A page item is a u8 type code and a field set (Dialogs.readFields); tags 80-90 are common to all items.
 */
public abstract class FormItem {
    public static final int DEFAULT_FLAGS = 2, DEFAULT_STYLE = DEFAULT_FLAGS, defaultStyle = DEFAULT_FLAGS, MODE_CHOICE = DEFAULT_FLAGS;
    public static boolean mirrored, rtl;
    public static String ellipsis = "...";

    public ItemForm form, host;
    public int flags;
    public short x;
    public int y, width, height, indent, rowHeight;
    public int bgColor = -1, textColor = -1;
    public boolean hidden, nested;
    private boolean selectable;
    private String name, href, target, formId, action, label, value;
    private Object data;

    public FormItem(ItemForm form, int flags) {
        this.form = this.host = form;
        this.flags = flags;
    }

    /** Reads one item of a page: its type code, then its fields; an unknown type is skipped and gives null. */
    public static FormItem read(ItemForm form, InputStream in) throws IOException {
        int type = in.read();
        switch (type) {
        case 1: return new TextItem(form, in);
        case 2: return new ImageItem(form, in);
        case 3: return new ActionItem2(form, in);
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
        if (x > lineX) {
            x = lineX;
            y = lineY;
        }
        this.x = x;
        this.indent = x;
        this.y = y;
        this.width = maxWidth - x;
        this.height = this.rowHeight = getPreferredWidth();
        out[0] = lineX;
        out[1] = out[2] = y + this.height;
    }

    /** Extent of a default block item across the flow, its height (ChoiceItem: the label and box rows). */
    public int getPreferredWidth() {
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
        paintItem(g, x, y, width, offsetY, focused);
    }

    public void paintItem(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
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
    public void setSelected(boolean shown, boolean relayout) {
        this.hidden = !shown;
        if (relayout) {
            ItemForm.invalidateLayout();
        }
    }

    public final void markNested() {
        this.nested = true;
    }

    public FormItem copy(String newName) {
        return cloneItem(newName);
    }

    public FormItem cloneItem(String newName) {
        return null;
    }

    // ---- flags and names ----

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public final void setStyle(int flags) {
        setFlags(flags);
    }

    public final void initStyle(int flags) {
        setFlags(flags);
    }

    public final void setMode(int flags) {
        setFlags(flags);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public final void setId(String id) {
        setName(id);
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
        return getPropertyText(key);
    }

    public String getPropertyText(String key) {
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
        return getPropertyInt(key);
    }

    public int getPropertyInt(String key) {
        return StringUtil.equals("flags", key, true) ? this.flags : 0;
    }

    public void setIntProperty(String key, int v) {
        setPropertyInt(key, v);
    }

    public void setPropertyInt(String key, int v) {
        if (StringUtil.equals("flags", key, true)) {
            this.flags = v;
            ItemForm.invalidateLayout();
        }
    }

    // ---- submission ----

    public String getSubmitValue() {
        return getSelectedValue();
    }

    /** The submitted value (ChoiceItem: the value of the picked entry). */
    public String getSelectedValue() {
        return StringUtil.nullToEmpty(this.value);
    }

    public Object getValue() {
        return getSubmitValue();
    }

    /** One submitted record: the name and the value. */
    public void write(OutputStream out) throws IOException {
        Dialogs.writeBlock(out, StringUtil.toBytes(StringUtil.nullToEmpty(this.name)));
        Dialogs.writeLongBlock(out, StringUtil.toBytes(getSubmitValue()));
    }

    public final void writeTo(OutputStream out) throws IOException {
        write(out);
    }
}
