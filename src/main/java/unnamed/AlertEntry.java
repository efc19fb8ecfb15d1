/*
 * Paints one alert as a selectable row of the alert bar. paintRowStart draws the row start with
 * the alert's image and gives the x where the text begins; the text is then centred vertically.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** One alert as a row of the alert bar's list: its icon and text. */
public final class AlertEntry extends FormItem {
    public AlertItem alert;

    public AlertEntry(AlertBar bar, AlertItem alert) {
        super(bar, 2);
        this.alert = alert;
        setSelectable(true);
    }

    public final void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        int left = x + this.x;
        int top = y + offsetY;
        int h = getHeight();
        int tx = paintRowStart(g, left, top, focused, this.alert.getImage(), 2);
        String text = this.alert.getText();
        if (text != null) {
            Font f = Icons.textFont;
            g.setFont(f);
            g.setColor(focused ? Theme.focusTextColor : Colors.TEXT);
            // (h - font height) / 2 centres the line; e.g. a 30-pixel row with a 14-pixel font
            // draws 8 pixels below the top.
            g.drawString(text, tx, top + (h - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
