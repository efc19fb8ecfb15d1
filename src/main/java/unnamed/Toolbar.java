/*
 * Reads the bar's tags from the page stream, then draws the buttons as equal-width slots just
 * above the form's footer and routes keys and taps to them. A tap has to land twice on the same
 * button to open it, since the first tap only marks it pressed; LEFT and RIGHT cycle a key
 * selection that wraps around. Opening a button resolves its URL against the form and passes it to
 * the form's openLink. The background image is built on first use and then cached.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of buttons drawn over the bottom of a page (in the item flow it takes no room). Page tags: 1 skin
 * URL; 2 a button, repeatable: block label, block url, block icon, block pressed icon, block disabled icon.
 * LEFT/RIGHT pick a button, FIRE opens it; a tap opens the button under it.
 */
public class Toolbar extends FormItem {
    public Vector buttons = new Vector();
    public String skinUrl;
    /**
     * selected is the button picked by keys and pressed the one picked by a tap; -1 means none,
     * and setMode(0) resets both.
     */
    private int selected = -1, pressed = -1;
    private byte mode;
    private Image skin;

    public Toolbar(ItemForm form, InputStream in) throws IOException {
        super(form, 0);
        Dialogs.readFields(in, this);
    }

    public void readField(byte tag, byte[] data) throws IOException {
        if (tag == 1) {
            this.skinUrl = StringUtil.fromBytes(data);
        } else if (tag == 2 && data != null) {
            // A button record holds five block strings in a fixed order (label, url, icon, pressed
            // icon, disabled icon), which is also the order of ToolbarButton's constructor
            // arguments. A tag 2 with no data is not taken as a button and goes on to the
            // superclass.
            InputStream in = new ByteArrayInputStream(data);
            this.buttons.addElement(new ToolbarButton(Dialogs.readBlockString(in), Dialogs.readBlockString(in), Dialogs.readBlockString(in),
                    Dialogs.readBlockString(in), Dialogs.readBlockString(in)));
        } else {
            super.readField(tag, data);
        }
    }

    /** The bar's background (its height is the bar's height). */
    public final Image getImage(boolean active) {
        // The height is the larger of the icon size and the small font's height, plus 6: a
        // 16-pixel icon with a 14-pixel font gives 22. The width is at least 1 because createImage
        // rejects a zero width. The active argument does not change the result.
        if (this.skin == null) {
            int h = Math.max(Icons.ICON_SIZE, Icons.smallFont.getHeight()) + 6;
            Image img = Image.createImage(Math.max(1, AlertScreen.screenWidth), h);
            Graphics g = img.getGraphics();
            g.setColor(Theme.barBackground);
            g.fillRect(0, 0, img.getWidth(), h);
            this.skin = img;
        }
        return this.skin;
    }

    /** 0 = the normal state (no button picked). */
    public final void setMode(byte mode) {
        // Only mode 0 acts here, dropping both the key selection and the tap mark.
        this.mode = mode;
        if (mode == 0) {
            this.selected = this.pressed = -1;
        }
    }

    /**
     * The bar ends where the form's footer begins, or at the screen bottom when there is no form:
     * a 320-pixel screen with a 20-pixel footer and a 22-pixel bar gives 278.
     */
    private int top() {
        return AlertScreen.screenHeight - (this.form == null ? 0 : this.form.getFooterHeight()) - getImage(true).getHeight();
    }

    private int buttonAt(int px, int py) {
        int n = this.buttons.size();
        if (n == 0 || py < top() || py >= top() + getImage(true).getHeight()) {
            return -1;
        }
        // Scales x to a slot index: with a width of 240 and 3 buttons, x 100 gives 100*3/240 = 1.
        // The min puts x at the right edge into the last button, and Math.max keeps a zero width
        // from dividing by zero.
        return Math.min(n - 1, px * n / Math.max(1, AlertScreen.screenWidth));
    }

    public final boolean handlePointer(int px, int py) {
        int i = buttonAt(px, py);
        if (i < 0) {
            return false;
        }
        // A second tap on the marked button clears the mark and opens the button. A tap on any
        // other button only moves the mark there.
        if (this.pressed == i) {
            this.pressed = -1;
            open(i);
        } else {
            this.pressed = i;
        }
        ItemForm.refresh();
        return true;
    }

    public final boolean handleKey(int action) {
        int n = this.buttons.size();
        if (n == 0) {
            return false;
        }
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            // The first LEFT or RIGHT picks button 0. After that LEFT adds n-1, which modulo n
            // steps back one: with 3 buttons it goes from 0 to 2.
            this.selected = this.selected < 0 ? 0 : (this.selected + (action == Canvas.LEFT ? n - 1 : 1)) % n;
        } else if (action == Canvas.FIRE && this.selected >= 0) {
            open(this.selected);
        } else {
            // Any other key drops the selection and returns false, so the caller can handle that
            // key.
            this.selected = -1;
            return false;
        }
        ItemForm.refresh();
        return true;
    }

    private void open(int i) {
        ToolbarButton b = (ToolbarButton) this.buttons.elementAt(i);
        // Nothing happens for a button with an empty URL or a bar that has no form.
        if (this.form != null && !StringUtil.isEmpty(b.url)) {
            this.form.openLink(this.form.resolveUrl(b.url));
        }
    }

    /**
     * The bar is laid out empty, and paint places it by screen coordinates alone.
     */
    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        layoutEmpty(x, y, out);
    }

    /** Draws the bar over the bottom of the screen. */
    public final void paint(Graphics g) {
        // With no buttons nothing is drawn, not even the background.
        int n = this.buttons.size();
        if (n == 0) {
            return;
        }
        Image bg = getImage(true);
        int top = top();
        g.setClip(0, top, AlertScreen.screenWidth, bg.getHeight());
        g.drawImage(bg, 0, top, Graphics.TOP | Graphics.LEFT);
        // Integer division: a 240-pixel screen with 7 buttons gives 34-pixel slots.
        int w = AlertScreen.screenWidth / n;
        g.setFont(Icons.smallFont);
        for (int i = 0; i < n; i++) {
            ToolbarButton b = (ToolbarButton) this.buttons.elementAt(i);
            boolean on = i == this.selected || i == this.pressed;
            if (on) {
                g.setColor(Theme.highlightColor);
                g.fillRect(i * w, top, w, bg.getHeight());
            }
            // The pressed icon shows only while the button is picked and has such an icon. A
            // button without a normal icon shows its label at the top of its slot instead.
            Image icon = on && b.icons[1] != null ? b.icons[1] : b.icons[0];
            int cx = i * w + w / 2;
            if (icon != null) {
                g.drawImage(icon, cx, top + bg.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.setColor(Theme.barForeground);
                g.drawString(StringUtil.nullToEmpty(b.label), cx, top + 3, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
