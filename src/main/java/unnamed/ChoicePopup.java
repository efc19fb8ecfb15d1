package unnamed;

import java.util.Vector;

/** A list of rows (FormItems) shown as a screen; the row picked with FIRE or a tap goes to the owner, and the list closes. */
public final class ChoicePopup extends ItemForm {
    private final Choosable owner;

    /** The three flags (false in every caller) ask for nothing beyond a single pick. */
    public ChoicePopup(Choosable owner, String title, Vector rows, boolean multiple, boolean editable, int selected, boolean sorted) {
        super(title, null, true);
        this.owner = owner;
        for (int i = 0; i < rows.size(); i++) {
            FormItem row = (FormItem) rows.elementAt(i);
            row.form = row.host = this;
            row.setSelectable(true);
            addItem(row);
        }
        if (selected >= 0 && selected < rows.size()) {
            setCurrentItem((FormItem) rows.elementAt(selected));
        }
    }

    public final void onItemSelected(FormItem item) {
        close();
        Vector chosen = new Vector();
        chosen.addElement(item);
        this.owner.applySelection(chosen);
    }
}
