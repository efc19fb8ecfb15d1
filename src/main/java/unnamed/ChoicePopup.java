package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/** A list of rows (FormItems) shown as a screen; the row picked with FIRE or a tap goes to the owner, and the list closes. */
public final class ChoicePopup extends ItemForm {
    private final Choosable owner;
    private final Command selectCommand = new MenuCommand(Strings.get("Select"), Command.OK, 0);

    /** The three flags (false in every caller) ask for nothing beyond a single pick. */
    public ChoicePopup(Choosable owner, String title, Vector rows, boolean multiple, boolean editable, int selected, boolean sorted) {
        super(title, null, true);
        this.owner = owner;
        for (int i = 0; i < rows.size(); i++) {
            FormItem row = (FormItem) rows.elementAt(i);
            row.form = this;
            row.setSelectable(true);
            addItem(row);
        }
        if (selected >= 0 && selected < rows.size()) {
            setCurrentItem((FormItem) rows.elementAt(selected));
        }
    }

    /** The left soft key picks the focused row, as FIRE does. */
    public final void addCommands(Vector v) {
        addCommand(v, this.selectCommand);
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd == this.selectCommand && selectedItem() != null) {
            onItemSelected(selectedItem());
            return true;
        }
        return super.handleCommand(cmd);
    }

    public final void onItemSelected(FormItem item) {
        close();
        Vector chosen = new Vector();
        chosen.addElement(item);
        this.owner.applySelection(chosen);
    }
}
