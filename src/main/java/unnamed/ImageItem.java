/*
 * Holds a picture with an optional label as a form item. Its fields come from a page stream, with
 * each tag handed to readField. It lays itself out in the form's flow, reporting the next position
 * through out. It then paints the image (the hover image when focused), or a frame at the
 * requested size while only src is known, with the label below it. setImage and setLabel bump the
 * shared layout stamp so forms lay out again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture with an optional label under it. Page tags: 1 src, 2 hover src (shown when focused), 3 width,
 * 4 height (the size asked for; 0 = as it comes), 5 lazy (not fetched with the page). width and height here
 * are that requested size; the laid-out size is FormItem's. As a post (a snapshot) it writes its label and data.
 */
public class ImageItem extends FormItem {
    public String src, hoverSrc;
    public Image image, hoverImage;
    public int width, height;
    public boolean lazy;
    public byte[] data;
    public boolean isTypingBar;
    /**
     * Padding in pixels on each side of the picture; layout and paint add one more pixel to it.
     */
    private int spacing;
    private String kind;

    public ImageItem(ItemForm form, Image image) {
        this(form, image, 0);
    }

    public ImageItem(ItemForm form, Image image, int spacing) {
        this(form, image, spacing, null, ItemForm.defaultLayout());
    }

    public ImageItem(ItemForm form, Image image, int spacing, String href, int flags) {
        super(form, flags);
        this.image = image;
        this.spacing = spacing;
        if (href != null) {
            setProperty("href", href);
        }
    }

    public ImageItem(ItemForm form, InputStream in) throws IOException {
        super(form, ItemForm.defaultLayout());
        Dialogs.readFields(in, this);
    }

    public void readField(byte tag, byte[] data) throws IOException {
        switch (tag) {
        case 1: this.src = StringUtil.fromBytes(data); break;
        case 2: this.hoverSrc = StringUtil.fromBytes(data); break;
        case 3: this.width = Dialogs.toInt(data); break;
        case 4: this.height = Dialogs.toInt(data); break;
        case 5: this.lazy = Dialogs.toInt(data) != 0; break;
        // Tags not handled here go to FormItem's reader.
        default: super.readField(tag, data); break;
        }
    }

    /** Items that follow this one on the page (none for a plain picture). */
    public Vector getLinkedItems() {
        return null;
    }

    public final void setImage(Image image) {
        this.image = image;
        ItemForm.invalidateLayout();
    }

    public final void setLabel(String label) {
        setProperty("label", label);
        ItemForm.invalidateLayout();
    }

    /** Any non-empty kind makes the picture selectable. */
    public final void setKind(String kind) {
        this.kind = kind;
    }

    public boolean isSelectable() {
        return super.isSelectable() || !StringUtil.isEmpty(this.kind);
    }

    public void write(OutputStream out) throws IOException {
        Dialogs.writeBlock(out, StringUtil.toBytes(StringUtil.nullToEmpty(getLabel())));
        // An empty array stands in for null data, so the label block is always followed by a data
        // block.
        Dialogs.writeBytes(out, this.data == null ? new byte[0] : this.data);
    }

    /**
     * Before the picture arrives, a set src reserves the requested width; with neither image nor
     * src, the width is 0.
     */
    private int imageWidth() {
        return this.image != null ? this.image.getWidth() : this.src != null ? this.width : 0;
    }

    private int imageHeight() {
        return this.image != null ? this.image.getHeight() : this.src != null ? this.height : 0;
    }

    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        // Wider of picture and label, plus padding. For example, a 40-pixel image with a 60-pixel
        // label and spacing 2 gives 60 + 4 + 2 = 66.
        int w = Math.max(imageWidth(), StringUtil.isEmpty(getLabel()) ? 0 : Icons.smallFont.stringWidth(getLabel())) + 2 * this.spacing + 2;
        // Moves to a new line only when not already at its start, and when flag 2 asks for a line
        // of its own or the item would pass maxWidth.
        if (x > lineX && ((this.flags & 2) != 0 || x + w > maxWidth)) {
            x = lineX;
            y = lineY;
        }
        this.x = x;
        this.indent = x;
        this.y = y;
        int h = imageHeight() + 2 * this.spacing + 2 + (StringUtil.isEmpty(getLabel()) ? 0 : Icons.smallFont.getHeight());
        // Zero height when there is neither picture nor label, so paint draws nothing.
        super.height = this.rowHeight = imageHeight() == 0 && StringUtil.isEmpty(getLabel()) ? 0 : h;
        // out[0] is the next x, out[1] the next y and out[2] this row's bottom. A line-of-its-own
        // item sends the next one to lineX below it; otherwise the next item continues to its
        // right on the same y.
        if ((this.flags & 2) != 0) {
            super.width = maxWidth - x;
            out[0] = lineX;
            out[1] = y + super.height;
        } else {
            super.width = Math.min(w, maxWidth - x);
            out[0] = (short) (x + super.width);
            out[1] = y;
        }
        out[2] = y + super.height;
    }

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        if (super.height == 0) {
            return;
        }
        int left = x + this.x;
        int top = y + offsetY;
        if (focused) {
            g.setColor(Colors.FOCUS);
            g.fillRect(left, top, super.width, super.height);
        }
        int iw = imageWidth();
        int ix = left + this.spacing + 1;
        // For a line-of-its-own item, flag 4 centres the picture; other bits of 12 put it against
        // the right edge, inside the padding.
        if ((this.flags & 2) != 0 && (this.flags & 12) != 0) {
            ix = (this.flags & 4) != 0 ? left + (super.width - iw) / 2 : left + super.width - iw - this.spacing - 1;
        }
        Image img = focused && this.hoverImage != null ? this.hoverImage : this.image;
        if (img != null) {
            g.drawImage(img, ix, top + this.spacing + 1, Graphics.TOP | Graphics.LEFT);
        } else if (iw > 0) {
            g.setColor(Colors.BOX_BG);
            g.drawRect(ix, top + this.spacing + 1, iw - 1, imageHeight() - 1);
        }
        if (!StringUtil.isEmpty(getLabel())) {
            g.setFont(Icons.smallFont);
            g.setColor(this.textColor >= 0 ? this.textColor : Colors.TEXT);
            // The label starts at the picture's left edge and sits just under its reserved height.
            g.drawString(getLabel(), ix, top + this.spacing + 1 + imageHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
