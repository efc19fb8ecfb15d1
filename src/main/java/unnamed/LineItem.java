/*
 * Form item that draws a horizontal separator line, with mode, colour and an extra value read from
 * tagged stream fields. layout gives the item the width from x to maxWidth and moves the layout
 * cursor down by its spacing; paint uses the mode to choose the line's vertical position, or to
 * draw nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LineItem extends FormItem implements Separator, ExtraItem {

	private int mode;
	private int color = -1;
	private int extra;


	public final void layout(Font font, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
		this.x = x;
		this.y = y;
		width = maxWidth - x;
		out[0] = lineX;
		out[2] = out[1] = this.y + getSpacing();

		return;
	}



	public final int getSpacing() {
		// Modes 3 and 5 take 1 pixel of spacing; every other mode takes 5.
		return (((mode == 3) || (mode == 5)) ? 1 : 5);
	}



	public LineItem(ItemForm parent, int mode) {
		super(parent, 3);
		this.mode = mode;
	}



	public final int getLineWidth() {
		return width;
	}



	public final int getExtra() {
		return extra;
	}



	public final void paint(Graphics graphics, int x, int y, int width, int offsetY, boolean focused) {
		// Modes 4 and 5 are invisible, but mode 4 still takes 5 pixels of spacing.
		if ((mode == 4) || (mode == 5)) {
			return;
		}

		// A negative colour, as with the default -1, draws light grey 0xCCCCCC.
		graphics.setColor(color < 0 ? 0x00CCCCCC : color);

		int y1;

		// Mode 0 draws the line at mid-height, mode 1 at the top, and any other mode at the
		// bottom.
		if (mode == 0) {
			y1 = y + offsetY + (getHeight() / 2);
		} else if (mode == 1) {
			y1 = y + offsetY;
		} else {
			y1 = y + offsetY + getHeight();
		}

		int x1 = x + this.x;
		int x2 = x1 + this.width;
		graphics.drawLine(x1, y1, x2, y1);

		return;
	}



	public final FormItem copy(String newName) {
		LineItem copy = new LineItem(form, mode);

		copy.setName(newName);
		copy.color = color;
		copy.extra = extra;

		return copy;
	}



	/**
	 * Starts with mode 0, so a stream that has no tag 1 gives a mode 0 line.
	 */
	public LineItem(ItemForm parent, InputStream dis) throws IOException {
		this(parent, 0);
		super.setFlags(FormItem.DEFAULT_FLAGS);
		Dialogs.readFields(dis, this);

		return;
	}



	/**
	 * Tag 1 sets mode, tag 2 sets extra and tag 3 sets colour; any other tag goes to the
	 * superclass.
	 */
	public final void readField(byte tag, byte[] data) throws IOException {

		switch (tag) {
		case 1:
			mode = Dialogs.toInt(data);

			break;
		case 2:
			extra = Dialogs.toInt(data);

			break;
		case 3:
			color = Dialogs.toInt(data);

			break;
		default:
			super.readField(tag, data);
		}

		return;
	}


}
