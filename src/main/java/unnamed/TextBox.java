/*
 * Wraps the platform text box for entering text. Constructing one puts it on the display at once.
 * Either command returns the display to the main canvas and then hands the receiver the typed
 * text, or null on Cancel. Lines appended while it is open replace its ticker when echo is on and
 * are dropped otherwise.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * The phone's text box, shown when made; OK hands the text to the receiver, Cancel hands null. With the echo
 * enabled, each line appended (a message arriving meanwhile) runs in its ticker.
 */
public final class TextBox extends javax.microedition.lcdui.TextBox implements CommandListener {
    private static final Command OK = new Command(Strings.get("OK"), Command.OK, 1);
    private static final Command CANCEL = new Command(Strings.get("Cancel"), Command.CANCEL, 2);
    private CommandHandler receiver;
    private boolean echo;

    public TextBox(String title, String text, int max) {
        this(title, text, max, TextField.ANY);
    }

    public TextBox(String title, String text, int max, int constraints) {
        super(title, text, max, constraints);
        addCommand(OK);
        addCommand(CANCEL);
        setCommandListener(this);
        MORANGE.instance.display.setCurrent(this);
    }

    public final TextBox setEcho(boolean echo) {
        this.echo = echo;
        return this;
    }

    public final void setReceiver(CommandHandler receiver) {
        this.receiver = receiver;
    }

    public final void append(String line) {
        if (this.echo) {
            // Each line replaces the ticker, so only the latest line runs.
            setTicker(new Ticker(line));
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // The canvas is restored before the receiver runs, so a screen the receiver shows itself
        // stays current.
        MORANGE.instance.display.setCurrent(AlertScreen.canvas);
        AlertScreen.refresh();
        if (this.receiver != null) {
            // The command is compared by identity with the shared OK instance; any other command
            // counts as Cancel.
            this.receiver.sendText(c == OK ? getString() : null, this);
        }
    }
}
