package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/** The two popups of the canvas: the soft-key menu and the choice dialog above it. */
public final class Popups extends Layout {
    public static final Popups menu = new Popups();
    public static final Popups dialog = new Popups();

    private Popups() {
        super(null);
    }

    /** Opens this popup with cmds; the pick goes to listener (a CommandListener) or else to target. No caption: a menu above the soft-key bar. */
    public final void show(String caption, Vector cmds, AlertScreen target, Object listener, int selected) {
        this.caption = caption;
        this.target = target;
        this.listener = listener;
        this.child = null;
        setItems(cmds);
        if (caption == null) {
            this.left = 0;
            this.top = Math.max(0, AlertScreen.screenHeight - getBarGap() - this.height);
        } else {
            this.left = (AlertScreen.screenWidth - this.width) / 2;
            this.top = Math.max(0, (AlertScreen.screenHeight - getBarGap() - this.height) / 2);
        }
        this.selectedIndex = selected >= 0 && selected < this.items.size() ? selected : (this.items.isEmpty() ? -1 : 0);
        this.open = true;
        refresh();
    }

    /** A Yes/No question: Yes is MenuCommand code 2, No code 3, both with cmd as target; the pick goes to commandTarget. */
    public final void confirm(String text, int flags, Command cmd, CommandTarget commandTarget) {
        Vector v = new Vector();
        v.addElement(new MenuCommand(2, Strings.get("Yes"), Command.OK, 0, cmd));
        v.addElement(new MenuCommand(3, Strings.get("No"), Command.CANCEL, 1, cmd));
        show(text, v, AlertScreen.current, commandTarget, 0);
    }

    public static void refresh() {
        AlertScreen.refresh();
    }
}
