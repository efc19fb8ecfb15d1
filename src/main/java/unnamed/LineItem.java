package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LineItem extends FormItem implements Separator, ExtraItem {

	private int mode;
	private int color = -1;
	private int extra;


	public final void layout(Font font, short w, int focusedFormItemPos, short y, int height, short height2, int[] metrics) {
		x = w;
		this.y = focusedFormItemPos;
		width = height2 - w;
		metrics[0] = y;
		metrics[2] = metrics[1] = this.y + getSpacing();

		return;
	}



	public final int getSpacing() {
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



	public final void paint(Graphics graphics, int screenWidth, int screenHeight, int focusedFormItemPos, int focusedBottomScreenPos, boolean readOnly) {
		if ((mode == 4) || (mode == 5)) {
			return;
		}

		graphics.setColor(color < 0 ? 0x00CCCCCC : color);

		int y1;

		if (mode == 0) {
			y1 = screenHeight + focusedBottomScreenPos + (getHeight() / 2);
		} else if (mode == 1) {
			y1 = screenHeight + focusedBottomScreenPos;
		} else {
			y1 = screenHeight + focusedBottomScreenPos + getHeight();
		}

		int x1 = screenWidth + x;
		int x2 = x1 + width;
		graphics.drawLine(x1, y1, x2, y1);

		return;
	}



	public final FormItem copy(String inputName) {
		LineItem copy = new LineItem(form, mode);

		copy.setName(inputName);
		copy.color = color;
		copy.extra = extra;

		return copy;
	}



	public LineItem(ItemForm parent, InputStream dis) throws IOException {
		this(parent, 0);
		super.setFlags(FormItem.DEFAULT_FLAGS);
		Dialogs.readFields(dis, this);

		return;
	}



	public final void readField(byte fieldIndex, byte[] hydraString) throws IOException {

		switch (fieldIndex) {
		case 1:
			mode = Dialogs.toInt(hydraString);

			break;
		case 2:
			extra = Dialogs.toInt(hydraString);

			break;
		case 3:
			color = Dialogs.toInt(hydraString);

			break;
		default:
			super.readField(fieldIndex, hydraString);
		}

		return;
	}


}
