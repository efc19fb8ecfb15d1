/*
 * Checkbox form field that draws an on or off icon beside a label held in an embedded InputBox,
 * which handles text layout, text painting and part of hit testing. Activating it flips the state
 * and notifies the owning form. Properties, submission and serialization expose the checked flag
 * and an optional submit value, and only a checked field submits a value or writes anything to a
 * stream. It can also be rebuilt from a stream of tagged fields, which are routed through
 * readField.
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
 * A checkbox form field that wraps an input box.
 */
public final class CheckBoxField extends FormItem implements FieldHandler
{
    /**
     * Loaded once in the static initializer; the checked icon's size is used for layout, height
     * and hit testing in both states.
     */
    private static Image CHECKED_ICON;
    private static Image UNCHECKED_ICON;
    private InputBox inputBox;
    /**
     * Toggled by activate, set by the isChecked property or stream tag 3; selects the painted icon
     * and whether anything is submitted or written.
     */
    public boolean checked;
    /**
     * Value submitted while checked; null makes getSubmitValue fall back to "on".
     */
    private String value;

    private CheckBoxField(final ItemForm itemForm, final String text, final int flags, final boolean checked, final int bgColor, final int textColor) {
        super(itemForm, flags);
        this.inputBox = new InputBox(itemForm, text, flags, bgColor, textColor);
        this.inputBox.setTag("T");
        this.checked = checked;
    }

    public CheckBoxField(final ItemForm itemForm, final String text, final boolean checked) {
        this(itemForm, text, 3, checked, -1, -1);
    }

    private void setTextColor(final int color) {
        this.inputBox.textColor = color;
    }

    private void setBackgroundColor(final int color) {
        this.inputBox.bgColor = color;
    }

    private void setText(final String text) {
        this.inputBox.setText(text);
    }

    private String getText() {
        return this.inputBox.text;
    }

    public final int getHeight() {
        // Row height is the taller of the icon and the laid-out label.
        return Math.max(CheckBoxField.CHECKED_ICON.getHeight(), this.inputBox.height);
    }

    @Override
	public final void layout(final Font font, final short x, final int y, final short wrapX, final int wrapY, final short maxWidth, final int[] out) {
        // out receives x, y and a bottom value; the label's layout fills them in, and the bottom
        // is then raised when the icon is taller than the font.
        this.x = x;
        out[0] = this.x;
        this.y = y;
        out[1] = this.y;
        out[2] = this.y;
        // Space reserved before the label: 4 + icon width + 4, so a 12-pixel icon reserves 20
        // pixels.
        final int checkWidth = 4 + CheckBoxField.CHECKED_ICON.getWidth() + 2 + 2;
        // Wraps when the icon itself would not fit: at x 100 with a 12-pixel icon and maxWidth
        // 110, 116 > 110, so the field moves to wrapX and wrapY.
        if (x + 4 + CheckBoxField.CHECKED_ICON.getWidth() > maxWidth) {
            this.x = wrapX;
            this.y = wrapY;
        }
        // Copies the field's flags plus bit 0x200 into the label on every layout, so changes to
        // the flags take effect at the next layout.
        this.inputBox.flags = (this.flags | 0x200);
        this.inputBox.layout(font, (short)(this.x + checkWidth), this.y, wrapX, wrapY, maxWidth, out);
        // The label may itself have wrapped, so the field adopts the label's resulting y.
        this.y = this.inputBox.y;
        final Vector lines;
        // With flag 0x8 the icon moves to the end of the label's first line, and with 0x4 (checked
        // only when 0x8 is clear) it moves checkWidth before that line; with no lines the x stays
        // as set above.
        if ((lines = this.inputBox.lines) != null && !lines.isEmpty()) {
            final TextLine line = (TextLine)lines.firstElement();
            if ((this.flags & 0x8) != 0x0) {
                this.x = (short)(line.x + line.width);
            }
            else if ((this.flags & 0x4) != 0x0) {
                this.x = (short)(line.x - checkWidth);
            }
        }
        // Adds 2 plus any excess of icon height over font height: a 16-pixel icon with a 12-pixel
        // font adds 6, while a 20-pixel font adds 2.
        out[2] += 2 + Math.max(CheckBoxField.CHECKED_ICON.getHeight(), font.getHeight()) - font.getHeight();
    }

    @Override
	public final boolean isFocusable() {
        return true;
    }

    @Override
	public final boolean contains(final int px, final int py) {
        // A hit on either the icon rectangle at the stored position or the label counts.
        return Dialogs.contains(px, py, this.x, this.y, CheckBoxField.CHECKED_ICON.getWidth(), CheckBoxField.CHECKED_ICON.getHeight()) || this.inputBox.contains(px, py);
    }

    @Override
	public final void paint(final Graphics graphics, final int x, final int y, final int width, final int offsetY, final boolean focused) {
        final int top = y + offsetY;
        final Image image = this.checked ? CheckBoxField.CHECKED_ICON : CheckBoxField.UNCHECKED_ICON;
        // The icon is drawn 4 pixels right of the stored x, matching the leading gap in
        // checkWidth.
        final int left = x + 4 + this.x;
        graphics.drawImage(image, left, top, 0);
        if (focused) {
            graphics.setColor(Colors.FOCUS);
            // The focus rectangle sits one pixel outside the icon on each side.
            graphics.drawRect(left - 1, top - 1, image.getWidth() + 1, image.getHeight() + 1);
        }
        this.inputBox.paintText(graphics, x, y, width, offsetY, focused);
    }

    @Override
	public final void activate() {
        this.checked = !this.checked;
        // The owning form is told about the toggle before the repaint.
        this.form.itemChanged(this);
        ItemForm.refresh();
    }

    @Override
	public final String getProperty(final String key) {
        if (StringUtil.equals("text", key, true)) {
            return this.getText();
        }
        return super.getProperty(key);
    }

    @Override
	public final void setProperty(final String key, final String value) {
        if (StringUtil.equals("text", key, true)) {
            this.setText(value);
            // A text change refreshes this form instance, whereas the color keys below call the
            // static ItemForm.refresh.
            this.form.refresh();
            return;
        }
        if (StringUtil.equals("bgColor", key, true)) {
            // Parsed as hexadecimal, with the current color passed as the fallback value.
            this.setBackgroundColor(StringUtil.parseInt(value, 16, this.inputBox.bgColor));
            ItemForm.refresh();
            return;
        }
        if (StringUtil.equals("txtColor", key, true)) {
            this.setTextColor(StringUtil.parseInt(value, 16, this.inputBox.textColor));
            ItemForm.refresh();
            return;
        }
        if (StringUtil.equals("value", key, true)) {
            // Only stored: it takes effect at the next submit or copy and triggers no repaint.
            this.value = value;
            return;
        }
        super.setProperty(key, value);
    }

    @Override
	public final int getIntProperty(final String key) {
        if (StringUtil.equals("isChecked", key, true)) {
            return this.checked ? 1 : 0;
        }
        return super.getIntProperty(key);
    }

    @Override
	public final void setIntProperty(final String key, final int value) {
        if (StringUtil.equals("isChecked", key, true)) {
            // Only exactly 1 checks the box; 0, 2 or -1 all uncheck it.
            this.checked = (value == 1);
            ItemForm.refresh();
            return;
        }
        super.setIntProperty(key, value);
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
            // An unchecked field writes nothing at all, not even its name.
            super.write(outputStream);
        }
    }

    @Override
	public final FormItem copy(final String newName) {
        // The copy keeps text, flags, state, colors and submit value under the new name.
        final CheckBoxField checkBoxField = new CheckBoxField(this.form, this.getText(), this.flags, this.checked, this.inputBox.bgColor, this.inputBox.textColor);
        checkBoxField.setName(newName);
        checkBoxField.value = this.value;
        return checkBoxField;
    }

    public CheckBoxField(final ItemForm itemForm, final InputStream inputStream) throws IOException {
        // Starts with no text and unchecked, applies the default flags, then readFields passes
        // each tagged field to readField.
        this(itemForm, null, 0, false, -1, -1);
        super.setFlags(FormItem.DEFAULT_FLAGS);
        Dialogs.readFields(inputStream, this);
    }

    @Override
	public final void readField(final byte tag, final byte[] data) throws IOException {
        switch (tag) {
            case 1: {
                this.setName(StringUtil.fromBytes(data));
                return;
            }
            case 2: {
                this.setText(StringUtil.fromBytes(data));
                return;
            }
            case 3: {
                // Checked only when the first byte is 1; null data leaves it unchecked.
                this.checked = (data != null && data[0] == 1);
                return;
            }
            case 4: {
                this.value = StringUtil.fromBytes(data);
                return;
            }
            // Tags 84 and 85 carry the background and text colors as int data.
            case 84: {
                this.setBackgroundColor(Dialogs.toInt(data));
                return;
            }
            case 85: {
                this.setTextColor(Dialogs.toInt(data));
                return;
            }
            default: {
                // Unknown tags are left to the superclass.
                super.readField(tag, data);
                return;
            }
        }
    }

    static {
        CheckBoxField.CHECKED_ICON = Icons.get(Icons.CHECKBOX_ON);
        CheckBoxField.UNCHECKED_ICON = Icons.get(Icons.CHECKBOX_OFF);
    }
}
