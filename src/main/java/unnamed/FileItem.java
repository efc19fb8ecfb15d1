/*
 * Draws a list row: a focus highlight, an optional icon, and one to three text lines. Its height
 * is the taller of the icon and the lines. compareTo sorts rows that carry FileEntry data by those
 * entries, and any other row by its title.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A list row: an icon and up to three texts (the first is the title); its data is often the FileEntry it shows. */
public class FileItem extends FormItem implements Item {
    private final String[] texts;
    private final int lines;
    private Image image;

    public FileItem(Object host, String text, String sub1, String sub2, int lines, Image icon, Object extra) {
        super((ItemForm) host, FormItem.DEFAULT_FLAGS);
        this.texts = new String[] {text, sub1, sub2};
        // Clamps the shown line count to 1..3, so 0 becomes 1 and 5 becomes 3.
        this.lines = Math.max(1, Math.min(3, lines));
        this.image = icon;
        setSelectable(true);
        if (extra != null) {
            setData(extra);
        }
    }

    public final void setImage(Image icon) {
        this.image = icon;
    }

    public final String getText(int col) {
        return this.texts[col];
    }

    public final int getPreferredHeight() {
        // Takes the taller of the icon and the text lines and adds 4 of padding. For example, 3
        // lines of a 12-pixel font give 36, or 40 with padding, if the icon is shorter.
        return Math.max(Icons.ICON_SIZE, this.lines * AlertScreen.font.getHeight()) + 4;
    }

    public final boolean isFocusable() {
        return isSelectable();
    }

    public final void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        int top = y + offsetY;
        // paintRowStart draws the highlight and icon, then returns the x where text starts, 4
        // pixels past the icon.
        int tx = paintRowStart(g, x + this.x, top, focused, this.image, 4);
        Font f = AlertScreen.font;
        g.setFont(f);
        for (int i = 0; i < this.lines; i++) {
            // Only the title line follows the focus colour. The sub lines are always grey.
            g.setColor(i == 0 ? (focused ? Theme.focusTextColor : Colors.TEXT) : 0x808080);
            g.drawString(StringUtil.nullToEmpty(this.texts[i]), tx, top + 2 + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Rows of files sort as their entries do (folders first); other rows by their title. */
    public final int compareTo(Item other) {
        Object mine = getData();
        // other must be a FileItem, or the cast throws a ClassCastException.
        Object theirs = ((FileItem) other).getData();
        if (mine instanceof FileEntry && theirs instanceof FileEntry) {
            return ((FileEntry) mine).compareTo((FileEntry) theirs);
        }
        // Titles are compared whenever either side lacks FileEntry data.
        return StringUtil.compare(this.texts[0], ((FileItem) other).texts[0]);
    }
}
