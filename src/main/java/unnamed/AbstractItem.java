package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A row of a chat menu list about a contact (an IM account): an icon, two lines of text and a second icon on the right. */
public abstract class AbstractItem extends FormItem implements Item {
    public final Contact contact;

    public AbstractItem(Contact contact) {
        super(null, 2);
        this.contact = contact;
        setSelectable(true);
    }

    public abstract Image getIcon();

    public Image getSecondaryIcon() {
        return null;
    }

    /** Line 0 is the title, line 1 the detail. */
    public abstract String getText(int line);

    public int getSortOrder() {
        return 1;
    }

    public boolean isRemovable() {
        return true;
    }

    /** By sort order, then by title. */
    public int compareTo(Item item) {
        AbstractItem other = (AbstractItem) item;
        if (getSortOrder() != other.getSortOrder()) {
            return getSortOrder() - other.getSortOrder();
        }
        return StringUtil.compare(getText(0), other.getText(0));
    }

    public int getPreferredHeight() {
        return Math.max(Icons.ICON_SIZE, 2 * Icons.textFont.getHeight()) + 4;
    }

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        int left = x + this.x;
        int top = y + offsetY;
        int h = getHeight();
        int tx = paintRowStart(g, left, top, focused, getIcon(), 4);
        Image second = getSecondaryIcon();
        if (second != null) {
            g.drawImage(second, left + this.width - 2, top + (h - second.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
        }
        Font f = Icons.textFont;
        g.setFont(f);
        for (int i = 0; i < 2; i++) {
            g.setColor(i == 0 ? (focused ? Theme.focusTextColor : Colors.TEXT) : 0x808080);
            g.drawString(StringUtil.nullToEmpty(getText(i)), tx, top + 2 + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
