package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row with an icon, a title line (with a time at its right) and a wrapped text: a page entry or event,
 * a chat line, a transfer. Page tags: 1 id (int), 2 title, 3 kind (an event's text, the message bar body),
 * 4 icon URL, 5 selected-icon URL, 6 icon width, 7 icon height, 8 group (1 start, 2 start wrapping its
 * children), 9 extra, 10 images off. The link of an item is its href (FormItem tag 80, setProperty("href", ..)).
 */
public class MessageItem extends FormItem implements ExtraItem, MessageCallback {
    private static int lastId;

    public int id;
    public String iconUrl, selectedIconUrl;
    public int iconWidth, iconHeight;
    public Image icon, selectedIcon;
    public boolean imagesDisabled;
    /** The items of a group this item starts, else null. */
    public Vector children;
    /** The open page this item stands for in the TabManager, or null. */
    public TabContent content;

    private String title, text, time, kind;
    private int color = -1, group, extra, xMargin = 2;
    private boolean online = true;
    private Vector titleLines = new Vector(), textLines = new Vector();
    /** The title and text as layout wrapped them: paint draws these, as another thread may set new ones meanwhile. */
    private String laidTitle, laidText;
    private int textTop, childTop;

    public MessageItem(ItemForm form) {
        super(form, 2);
        this.id = nextId();
    }

    public MessageItem(ItemForm form, InputStream in) throws IOException {
        this(form);
        Dialogs.readFields(in, this);
    }

    private static synchronized int nextId() {
        return ++lastId;
    }

    public void readField(byte tag, byte[] data) throws IOException {
        switch (tag) {
        case 1: this.id = Dialogs.toInt(data); break;
        case 2: this.title = StringUtil.fromBytes(data); break;
        case 3: this.kind = this.text = StringUtil.fromBytes(data); break;
        case 4: this.iconUrl = StringUtil.fromBytes(data); break;
        case 5: this.selectedIconUrl = StringUtil.fromBytes(data); break;
        case 6: this.iconWidth = Dialogs.toInt(data); break;
        case 7: this.iconHeight = Dialogs.toInt(data); break;
        case 8: this.group = Dialogs.toInt(data); break;
        case 9: this.extra = Dialogs.toInt(data); break;
        case 10: this.imagesDisabled = Dialogs.toInt(data) != 0; break;
        default: super.readField(tag, data); break;
        }
    }

    // ---- content ----

    public final int getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /** The body text. */
    public final void setText(String text) {
        this.text = text;
        invalidate();
    }

    public final String getText() {
        return this.text;
    }

    public final void setTime(String time) {
        this.time = time;
        invalidate();
    }

    public final String getKind() {
        return this.kind;
    }

    /** Any non-empty kind makes the item selectable. */
    public final void setKind(String kind) {
        this.kind = kind;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setOnline(boolean online) {
        this.online = online;
        ItemForm.refresh();
    }

    public Object getValue() {
        return getData() != null ? getData() : super.getValue();
    }

    public final Image getIcon() {
        return this.icon;
    }

    public final Image getSelectedIcon() {
        return this.selectedIcon;
    }

    public final void setIcon(Image icon) {
        this.icon = icon;
        invalidate();
    }

    public final TabContent getContent() {
        return this.content;
    }

    public final void invalidate() {
        ItemForm.invalidateLayout();
    }

    // ---- properties ----

    public void setFlags(int flags) {
        super.setFlags(flags);
        invalidate();
    }

    /** "xMargin": the space left of the icon. */
    public void setIntProperty(String key, int v) {
        if (StringUtil.equals("xMargin", key, true)) {
            this.xMargin = v;
            invalidate();
        } else {
            super.setIntProperty(key, v);
        }
    }

    // ---- groups and events ----

    public final boolean isGroupStart() {
        return this.group == 1 || this.group == 2;
    }

    public final boolean wrapsChildren() {
        return this.group == 2;
    }

    public final int getExtra() {
        return this.extra;
    }

    /** Puts the item on a page (an event moving to the home page). */
    public final void setPage(Page page) {
        this.form = (ItemForm) page;
    }

    /** Opens the item's link on its page (the message bar's action for an event). */
    public final void execute() {
        if (this.form != null && !StringUtil.isEmpty(getHref())) {
            this.form.navigateTo(this);
        }
    }

    public boolean isSelectable() {
        return super.isSelectable() || !StringUtil.isEmpty(this.kind) || getData() != null;
    }

    // ---- layout and drawing ----

    private int iconBoxWidth() {
        Image img = this.icon;
        int w = img != null ? img.getWidth() : this.iconUrl != null ? this.iconWidth : 0;
        return w > 0 ? w + 4 : 0;
    }

    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        startBlock(x, y, lineX, lineY, maxWidth);
        int left = this.x + this.xMargin + iconBoxWidth();
        Font tf = Icons.titleFont;
        Vector tl = new Vector();
        int timeW = this.time == null ? 0 : Icons.smallFont.stringWidth(this.time) + 4;
        TextWrapper.getInstance().wrap(this.laidTitle = this.title, tl, tf, left, maxWidth - timeW, left, -1, this.flags & 12);
        this.titleLines = tl;
        int h = 2 + tl.size() * tf.getHeight();
        if (tl.isEmpty() && this.time != null) {
            h += Icons.smallFont.getHeight();
        }
        this.textTop = h;
        Vector xl = new Vector();
        TextWrapper.getInstance().wrap(this.laidText = this.text, xl, f, left, maxWidth, left, -1, this.flags & 12);
        this.textLines = xl;
        h += xl.size() * f.getHeight();
        this.childTop = h;
        Vector c = this.children;
        if (c != null && !c.isEmpty()) {
            h = layoutChildren(c, f, left, this.y + h, maxWidth, false) - this.y;
        }
        Image img = this.icon;
        int ih = img != null ? img.getHeight() : this.iconUrl != null ? this.iconHeight : 0;
        endBlock(Math.max(h, ih) + 2, lineX, out);
    }

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        int top = y + offsetY;
        if (focused) {
            g.setColor(Colors.FOCUS);
            g.fillRect(x + this.x, top, this.width, this.height);
        } else if (this.bgColor >= 0) {
            g.setColor(this.bgColor);
            g.fillRect(x + this.x, top, this.width, this.height);
        }
        Image img = focused && this.selectedIcon != null ? this.selectedIcon : this.icon;
        if (img != null) {
            g.drawImage(img, x + this.x + this.xMargin, top + 1, Graphics.TOP | Graphics.LEFT);
        }
        Font tf = Icons.titleFont;
        g.setFont(tf);
        g.setColor(!this.online ? 0x808080 : this.textColor >= 0 ? this.textColor : Colors.TEXT);
        for (int i = 0; i < this.titleLines.size(); i++) {
            TextLine l = (TextLine) this.titleLines.elementAt(i);
            g.drawSubstring(this.laidTitle, l.start, l.len, x + l.x, top + 2 + i * tf.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (this.time != null) {
            g.setFont(Icons.smallFont);
            g.setColor(0x808080);
            g.drawString(this.time, x + this.x + this.width - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
        }
        Font f = AlertScreen.font;
        g.setFont(f);
        g.setColor(this.color >= 0 ? this.color : this.textColor >= 0 ? this.textColor : Colors.TEXT);
        for (int i = 0; i < this.textLines.size(); i++) {
            TextLine l = (TextLine) this.textLines.elementAt(i);
            g.drawSubstring(this.laidText, l.start, l.len, x + l.x, top + this.textTop + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        Vector c = this.children;
        if (c != null) {
            paintChildren(c, f, g, x, y, width, offsetY, false);
        }
    }
}
