/*
 * Extends a platform Command with an integer code, an attached target and payload, an optional
 * icon and base command, and a lazily created list of sub-commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class MenuCommand extends Command {
    public static final MenuCommand OK = new MenuCommand(1, "OK", Command.OK, 0, null);

    public int code;
    public Object target;
    public Object payload;
    public Command baseCommand;
    public Image icon;
    public Vector subItems;

    public MenuCommand(String label, int type, int priority) {
        super(label, type, priority);
    }

    public MenuCommand(int code, String label, int type, int priority, Object target) {
        super(label, type, priority);
        this.code = code;
        // target and payload start as the same object; a Command target also becomes baseCommand.
        this.target = this.payload = target;
        if (target instanceof Command) {
            this.baseCommand = (Command) target;
        }
    }

    public final synchronized void add(Command cmd) {
        if (this.subItems == null) {
            this.subItems = new Vector();
        }
        // Null and already-present commands (compared by equals) are skipped; the list is still
        // created on the first call.
        if (cmd != null && !this.subItems.contains(cmd)) {
            this.subItems.addElement(cmd);
        }
    }

    public final synchronized void clear() {
        if (this.subItems != null) {
            this.subItems.removeAllElements();
        }
    }

    public final boolean isEmpty() {
        return this.subItems == null || this.subItems.isEmpty();
    }
}
