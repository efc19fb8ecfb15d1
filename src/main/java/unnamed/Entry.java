package unnamed;

/** A row of a list screen (ListScreen); Pending.source is one. */
public abstract class Entry extends FormItem {
    public Entry(ItemForm form, int flags) {
        super(form, flags);
    }
}
