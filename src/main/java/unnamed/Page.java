package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/** A page of items as the home screen and the navigator handle it; ItemForm implements it. */
public interface Page {
    void commandAction(Command cmd, Displayable d);

    /** The first TabBar item, else null. */
    TabBar getTabBar();

    boolean isVisible();

    /** Marks the layout for renewal before items change. */
    void beginUpdate();

    /** false holds repaints back; true lays out and repaints once. */
    void setRepaintEnabled(boolean enabled);

    /** Inserts the item after the first item with a non-zero extra (the notification anchor), else appends. */
    void addItem(ExtraItem item);

    /** Removes the item; null is ignored. */
    void removeItem(FormItem item);

    void replaceItem(MessageItem old, MessageItem item);

    /** A named number kept with the page ("runtimeFlags": bit 1 = an unseen notification). */
    int getInt(String key);

    void setInt(String key, int value);
}
