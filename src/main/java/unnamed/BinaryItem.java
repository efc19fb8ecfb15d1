/*
 * A hidden item that keeps the bytes read under field tag 1 and takes no room in the layout.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/** Invisible data sent with a page: tag 1 holds the image bundle the DataLoader unpacks. */
public class BinaryItem extends FormItem {
    public byte[] data;

    public BinaryItem(ItemForm form, InputStream in) throws IOException {
        super(form, 0);
        this.hidden = true;
        Dialogs.readFields(in, this);
    }

    /**
     * A null payload under tag 1 becomes an empty array; other tags go to FormItem.
     */
    public void readField(byte tag, byte[] data) throws IOException {
        if (tag == 1) {
            this.data = data == null ? new byte[0] : data;
        } else {
            super.readField(tag, data);
        }
    }

    /**
     * layoutEmpty gives the item no size.
     */
    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        layoutEmpty(x, y, out);
    }
}
