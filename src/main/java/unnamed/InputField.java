/*
 * A text input of a page form. activate opens a phone TextBox through setEditing(true).
 * commandAction takes OK or Cancel: on OK it stores the typed string as the "value" property and
 * tells the form, then it drops the editor and refreshes the screen. paint shows the label, a box
 * and the value, masking password input with stars.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text input of a page form: a label over a box with the value; selecting it opens the phone's text box.
 * Page tags: 1 name, 2 value, 3 label, 4 max length, 5 TextField constraints. Its submitted value is its text.
 */
public class InputField extends FormItem implements CommandListener {
    private static final Command OK = new Command(Strings.get("OK"), Command.OK, 1);
    private static final Command CANCEL = new Command(Strings.get("Cancel"), Command.CANCEL, 2);

    /**
     * Defaults used when the page gives no tag 4 or 5.
     */
    private int maxLength = 256, constraints = TextField.ANY;
    private boolean editing;
    private TextBox editor;

    public InputField(ItemForm form, InputStream in) throws IOException {
        super(form, 2);
        Dialogs.readFields(in, this);
    }

    public void readField(byte tag, byte[] data) throws IOException {
        switch (tag) {
        case 1: setName(StringUtil.fromBytes(data)); break;
        case 2: setProperty("value", StringUtil.fromBytes(data)); break;
        case 3: setProperty("label", StringUtil.fromBytes(data)); break;
        case 4: this.maxLength = Dialogs.toInt(data); break;
        case 5: this.constraints = Dialogs.toInt(data); break;
        default: super.readField(tag, data); break;
        }
    }

    public final String getText() {
        return getSubmitValue();
    }

    public final void setText(String text) {
        setProperty("value", text);
        ItemForm.refresh();
    }

    /** true while the phone's text box is open for this field. */
    public final void setEditing(boolean editing) {
        this.editing = editing;
        if (editing) {
            // MIDP's TextBox rejects an initial text longer than its maximum size, so the maximum
            // is raised to at least the current text's length.
            this.editor = new TextBox(StringUtil.orDefault(getLabel(), ""), getText(), Math.max(this.maxLength, getText().length()), this.constraints);
            this.editor.addCommand(OK);
            this.editor.addCommand(CANCEL);
            this.editor.setCommandListener(this);
            MORANGE.instance.display.setCurrent(this.editor);
        } else {
            this.editor = null;
        }
    }

    public boolean isSelectable() {
        return true;
    }

    public void activate() {
        setEditing(true);
    }

    /**
     * Only OK with an open editor stores the text; Cancel and any other command just close the
     * editor.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == OK && this.editor != null) {
            setText(this.editor.getString());
            if (this.form != null) {
                this.form.itemChanged(this);
            }
        }
        // This must come after reading the editor's string, because it drops the editor.
        setEditing(false);
        AlertScreen.canvas.screenChanged();
        AlertScreen.refresh();
    }

    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        startBlock(x, y, lineX, lineY, maxWidth);
        // Height is one font line for the label when there is one, one for the box, plus 6 for its
        // padding. With a 14-pixel font and a label, that gives 34.
        endBlock((StringUtil.isEmpty(getLabel()) ? 0 : f.getHeight()) + f.getHeight() + 6, lineX, out);
    }

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        int top = y + offsetY;
        int fh = g.getFont().getHeight();
        g.setColor(this.textColor >= 0 ? this.textColor : Colors.TEXT);
        if (!StringUtil.isEmpty(getLabel())) {
            g.drawString(getLabel(), x + this.x, top, Graphics.TOP | Graphics.LEFT);
            top += fh;
        }
        g.setColor(focused ? Colors.FOCUS : 0xFFFFFF);
        g.fillRect(x + this.x, top + 1, this.width - 1, fh + 3);
        g.setColor(focused ? Colors.BOX_BORDER : 0x808080);
        g.drawRect(x + this.x, top + 1, this.width - 1, fh + 3);
        String s = getText();
        // Password fields show one star per character instead of the text.
        if ((this.constraints & TextField.PASSWORD) != 0) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                b.append('*');
            }
            s = b.toString();
        }
        g.setColor(Colors.TEXT);
        // Text is inset 3 pixels inside the box and drawn within the box width minus 6.
        StringUtil.drawString(s, 0, s.length(), this.width - 6, g, x + this.x + 3, top + 3, 0);
    }
}
