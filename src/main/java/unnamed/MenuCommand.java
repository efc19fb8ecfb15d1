package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class MenuCommand extends Command {
    public static final MenuCommand OK = new MenuCommand(1, "OK", Command.OK, 0, null);

    public int code;
    public int kind;
    public int type;
    public Object target;
    public Object payload;
    public Object action;
    public Command baseCommand;
    public Image icon;
    public Vector subItems;
    public Vector subCommands;

    public MenuCommand(String label, int type, int priority) {
        super(label, type, priority);
    }

    public MenuCommand(int code, String label, int type, int priority, Object target) {
        super(label, type, priority);
        this.code = this.kind = this.type = code;
        this.target = this.payload = this.action = target;
        if (target instanceof Command) {
            this.baseCommand = (Command) target;
        }
    }

    public final synchronized void add(Command cmd) {
        if (this.subItems == null) {
            this.subItems = this.subCommands = new Vector();
        }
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
