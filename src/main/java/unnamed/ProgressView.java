/*
 * Holds and draws the modal box of an AlertScreen, either a message closed with OK or a progress
 * box with a bar and Cancel. The constructor picks the command (MenuCommand code 1 OK, or 4
 * Cancel) and starts progress at 0; activate reacts to the soft key, and paint lays the box out
 * inside the given width and height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The modal box of a screen: a message with OK (AlertScreen.alert) or a progress box with Cancel (AlertScreen.progress). */
public final class ProgressView {
    /**
     * Stays -1 for messages; progress boxes start at 0, and paint clamps the value to 0..100.
     */
    public int percent = -1;
    public CommandListener commandListener;
    public Command command;

    private AlertScreen owner;
    private String title;
    String text;
    private boolean isProgress;

    public ProgressView(AlertScreen owner, String title, String text, boolean isProgress) {
        this.owner = owner;
        this.title = title;
        this.text = text;
        this.isProgress = isProgress;
        this.command = isProgress ? new MenuCommand(4, Strings.get("Cancel"), Command.CANCEL, 0, null)
                                  : new MenuCommand(1, Strings.get("OK"), Command.OK, 0, null);
        if (isProgress) {
            this.percent = 0;
        }
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getLabel() {
        return this.command.getLabel();
    }

    /** The soft key or a tap: closes a message; asks a progress box's owner to cancel. */
    public final void activate() {
        if (!this.isProgress) {
            // Clears the owner's alert only if it is still this box, so a newer box set meanwhile
            // stays shown.
            if (this.owner.alert == this) {
                this.owner.alert = null;
            }
        } else if (!this.owner.cancelled) {
            this.owner.cancelled = true;
            this.text = Strings.get("Cancelling") + "...";
            CommandListener l = this.commandListener;
            if (l != null) {
                l.commandAction(this.command, null);
            }
        }
        AlertScreen.refresh();
    }

    public final void paint(Graphics g, int w, int h) {
        Font f = AlertScreen.font;
        int lh = f.getHeight();
        int boxW = w - 16;
        Vector lines = Layout.wrap(this.title, f, boxW - 8);
        int titleLines = lines.size();
        Vector body = Layout.wrap(this.text, f, boxW - 8);
        for (int i = 0; i < body.size(); i++) {
            lines.addElement(body.elementAt(i));
        }
        // Lines times line height plus 8 of padding, plus one extra line for the bar; with 16px
        // lines, one title line and two body lines, a progress box is 3*16+8+16 = 72 high.
        int boxH = lines.size() * lh + 8 + (this.isProgress ? lh : 0);
        int x = 8;
        // Centred vertically, but clamped to 0 so a box taller than the screen starts at the top.
        int y = Math.max(0, (h - boxH) / 2);
        // The shadow sits 2px right and down; dark grey is used when the theme has no shadow
        // colours.
        g.setColor(Theme.shadowColors.length > 0 ? Theme.shadowColors[0] : 0x444444);
        g.fillRect(x + 2, y + 2, boxW, boxH);
        g.setColor(Theme.messageBackground);
        g.fillRect(x, y, boxW, boxH);
        g.setColor(Theme.highlightBorderColor);
        g.drawRect(x, y, boxW - 1, boxH - 1);
        g.setFont(f);
        int ty = y + 4;
        for (int i = 0; i < lines.size(); i++) {
            // Only a progress box draws its title lines in the title font.
            g.setFont(i < titleLines && this.isProgress ? Icons.titleFont : f);
            g.setColor(Theme.messageTextColor);
            g.drawString((String) lines.elementAt(i), x + 4, ty, Graphics.TOP | Graphics.LEFT);
            ty += lh;
        }
        if (this.isProgress) {
            int barW = boxW - 8;
            int p = Math.max(0, Math.min(100, this.percent));
            g.setColor(Theme.highlightBorderColor);
            g.drawRect(x + 4, ty + 2, barW - 1, lh - 5);
            g.setColor(Theme.highlightColor);
            // The fill is proportional to the clamped percent: with boxW 108, barW is 100 and 50%
            // fills 98*50/100 = 49px.
            g.fillRect(x + 5, ty + 3, (barW - 2) * p / 100, lh - 6);
        }
    }
}
