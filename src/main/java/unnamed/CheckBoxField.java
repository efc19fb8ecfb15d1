package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A checkbox form field that wraps an input box.
 */
public final class CheckBoxField extends FormItem implements FieldHandler
{
    private static Image CHECKED_ICON;
    private static Image UNCHECKED_ICON;
    private InputBox inputBox;
    public boolean checked;
    private String value;

    private CheckBoxField(final ItemForm itemForm, final String s, final int n, final boolean checked, final int n2, final int n3) {
        super(itemForm, n);
        this.inputBox = new InputBox(itemForm, s, n, n2, n3);
        this.inputBox.setTag("T");
        this.checked = checked;
    }

    public CheckBoxField(final ItemForm itemForm, final String s, final boolean b) {
        this(itemForm, s, 3, b, -1, -1);
    }

    private void setTextColor(final int color) {
        this.inputBox.textColor = color;
    }

    private void setBackgroundColor(final int color) {
        this.inputBox.bgColor = color;
    }

    private void setText(final String s) {
        this.inputBox.setText(s);
    }

    private String getText() {
        return this.inputBox.text;
    }

    public final int getHeight() {
        return Math.max(CheckBoxField.CHECKED_ICON.getHeight(), this.inputBox.height);
    }

    @Override
	public final void layout(final Font font, final short x, final int y, final short wrapX, final int wrapY, final short maxWidth, final int[] array) {
        this.x = x;
        array[0] = this.x;
        this.y = y;
        array[1] = this.y;
        array[2] = this.y;
        final int n4 = 4 + CheckBoxField.CHECKED_ICON.getWidth() + 2 + 2;
        if (x + 4 + CheckBoxField.CHECKED_ICON.getWidth() > maxWidth) {
            this.x = wrapX;
            this.y = wrapY;
        }
        this.inputBox.flags = (this.flags | 0x200);
        this.inputBox.layout(font, (short)(this.x + n4), this.y, wrapX, wrapY, maxWidth, array);
        this.y = this.inputBox.y;
        final Vector lines;
        if ((lines = this.inputBox.lines) != null && !lines.isEmpty()) {
            final TextLine line = (TextLine)lines.firstElement();
            if ((this.flags & 0x8) != 0x0) {
                this.x = (short)(line.x + line.width);
            }
            else if ((this.flags & 0x4) != 0x0) {
                this.x = (short)(line.x - n4);
            }
        }
        array[2] += 2 + Math.max(CheckBoxField.CHECKED_ICON.getHeight(), font.getHeight()) - font.getHeight();
    }

    @Override
	public final boolean isFocusable() {
        return true;
    }

    @Override
	public final boolean contains(final int n, final int n2) {
        return Dialogs.contains(n, n2, this.x, this.y, CheckBoxField.CHECKED_ICON.getWidth(), CheckBoxField.CHECKED_ICON.getHeight()) || this.inputBox.contains(n, n2);
    }

    @Override
	public final void paint(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean focused) {
        final int n5 = n + 4;
        final int n6 = n2 + n4;
        final Image image = this.checked ? CheckBoxField.CHECKED_ICON : CheckBoxField.UNCHECKED_ICON;
        final int n7 = n5 + this.x;
        graphics.drawImage(image, n7, n6, 0);
        if (focused) {
            graphics.setColor(Colors.FOCUS);
            graphics.drawRect(n7 - 1, n6 - 1, image.getWidth() + 1, image.getHeight() + 1);
        }
        this.inputBox.paintText(graphics, n, n2, n3, n4, focused);
    }

    @Override
	public final void activate() {
        this.checked = !this.checked;
        this.form.itemChanged(this);
        this.form.invalidate();
        ItemForm.repaintScreen();
    }

    @Override
	public final String getProperty(final String s) {
        if (StringUtil.equals("text", s, true)) {
            return this.getText();
        }
        return super.getProperty(s);
    }

    @Override
	public final void setProperty(final String s, final String s2) {
        if (StringUtil.equals("text", s, true)) {
            this.setText(s2);
            this.form.refresh();
            return;
        }
        if (StringUtil.equals("bgColor", s, true)) {
            this.setBackgroundColor(StringUtil.parseInt(s2, 16, this.inputBox.bgColor));
            ItemForm.repaintScreen();
            return;
        }
        if (StringUtil.equals("txtColor", s, true)) {
            this.setTextColor(StringUtil.parseInt(s2, 16, this.inputBox.textColor));
            ItemForm.repaintScreen();
            return;
        }
        if (StringUtil.equals("value", s, true)) {
            this.value = s2;
            return;
        }
        super.setProperty(s, s2);
    }

    @Override
	public final int getIntProperty(final String s) {
        if (StringUtil.equals("isChecked", s, true)) {
            return this.checked ? 1 : 0;
        }
        return super.getIntProperty(s);
    }

    @Override
	public final void setIntProperty(final String s, final int n) {
        if (StringUtil.equals("isChecked", s, true)) {
            this.checked = (n == 1);
            ItemForm.repaintScreen();
            return;
        }
        super.setIntProperty(s, n);
    }

    @Override
	public final String getSubmitValue() {
        if (this.checked) {
            return StringUtil.orDefault(this.value, "on");
        }
        return "";
    }

    @Override
	public final void write(final OutputStream outputStream) throws IOException {
        if (this.checked) {
            super.write(outputStream);
        }
    }

    @Override
	public final FormItem copy(final String s) {
        final CheckBoxField checkBoxField = new CheckBoxField(this.form, this.getText(), this.flags, this.checked, this.inputBox.bgColor, this.inputBox.textColor);
        checkBoxField.setName(s);
        checkBoxField.value = this.value;
        return checkBoxField;
    }

    public CheckBoxField(final ItemForm itemForm, final InputStream inputStream) throws IOException {
        this(itemForm, null, 0, false, -1, -1);
        super.setStyle(FormItem.DEFAULT_STYLE);
        Dialogs.readFields(inputStream, this);
    }

    @Override
	public final void readField(final byte b, final byte[] array) throws IOException {
        switch (b) {
            case 1: {
                this.setName(StringUtil.fromBytes(array));
                return;
            }
            case 2: {
                this.setText(StringUtil.fromBytes(array));
                return;
            }
            case 3: {
                this.checked = (array != null && array[0] == 1);
                return;
            }
            case 4: {
                this.value = StringUtil.fromBytes(array);
                return;
            }
            case 84: {
                this.setBackgroundColor(Dialogs.toInt(array));
                return;
            }
            case 85: {
                this.setTextColor(Dialogs.toInt(array));
                return;
            }
            default: {
                super.readField(b, array);
                return;
            }
        }
    }

    static {
        CheckBoxField.CHECKED_ICON = Icons.get(Icons.CHECKBOX_ON);
        CheckBoxField.UNCHECKED_ICON = Icons.get(Icons.CHECKBOX_OFF);
    }
}
