package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * A list of rows (Entries) of which the rows of the group the history shows last are on screen: an account's
 * rows, the rows with an open chat (ContactListScreen.chatsGroup) or all rows. Subclasses fill entries; the menu gets
 * Home, Add friend and Delete, which this class carries out when the subclass leaves them.
 */
public abstract class ListScreen extends ItemForm implements Listener {
    public History history = new History();
    public boolean autoScroll, hasHeader, mode;
    public Command homeCommand = new MenuCommand(Strings.get("Home"), Command.SCREEN, 900);
    public Command addFriendCommand, deleteCommand;
    public final Vector entries = new Vector();
    public Object iconMap;
    public int selectedIndex, flags;
    public Object savedState, displayable;
    private Image headerImage;

    public ListScreen(String title, int icon) {
        super(title, icon < 0 ? null : Icons.get(icon), true);
    }

    // ---- hooks ----

    public abstract Entry getItemAt(int index);

    public abstract void updateHeader();

    public abstract void buildCommands(Vector commands);

    public abstract void removeEntry(Entry entry, boolean notify);

    public abstract void openItem(Entry entry);

    public abstract void addItem(Entry entry);

    public abstract void attachRoute(Route route);

    public abstract void showNewContactDialog();

    public abstract void showPendingMessage();

    public abstract String getNotificationText();

    public abstract Image getIcon();

    // ---- as the alert bar's item ----

    public void dismiss() {
        showPendingMessage();
    }

    public String getText() {
        return getNotificationText();
    }

    public Image getImage() {
        return getIcon();
    }

    // ---- rows ----

    /** e was put into entries: it belongs to this list and shows when its group does. */
    public final void register(Entry e) {
        e.form = this;
        refreshList();
    }

    /** Takes a row off the list. */
    public final void removeEntry(FormItem item) {
        synchronized (this.entries) {
            this.entries.removeElement(item);
        }
        removeItem(item);
    }

    public final Entry getSelected() {
        FormItem f = selectedItem();
        return f instanceof Entry ? (Entry) f : null;
    }

    /** The row of the same contact (same id) in the same account, or null. */
    public final Entry find(Contact c) {
        synchronized (this.entries) {
            for (int i = 0; i < this.entries.size(); i++) {
                Object o = this.entries.elementAt(i);
                if (o == c) {
                    return c;
                }
                if (o instanceof Contact && !(o instanceof ContactGroup) && ((Contact) o).getGroup() == c.getGroup()
                        && StringUtil.equals(((Contact) o).getString((byte) 0), c.getString((byte) 0), true)) {
                    return (Entry) o;
                }
            }
        }
        return null;
    }

    /** The row after a community chat ended: a community peer is in the list only while its chat is open. */
    /** The chat with c ended: its row goes when c is offline and offline contacts are hidden. */
    public final void releaseContact(Contact c) {
        if (c != null && !c.isOnline() && c.getGroup() != null && !c.getGroup().offlineShown) {
            Entry e = find(c);
            if (e != null) {
                removeEntry(e);
            }
        }
        refreshList();
    }

    public final Object snapshot() {
        return selectedItem();
    }

    private boolean shows(Object o) {
        Group g = this.history.current();
        if (!(o instanceof Contact) || g == null || g == ContactListScreen.allChatsGroup) {
            return true;
        }
        Contact c = (Contact) o;
        if (g == ContactListScreen.chatsGroup) {
            return c.getSession() != null;
        }
        return g == c.getGroup();
    }

    /** Puts on screen the rows of the group shown, keeping the focused row. */
    public final void refreshList() {
        FormItem focus = this.savedState instanceof FormItem ? (FormItem) this.savedState : selectedItem();
        Vector rows = new Vector();
        for (int i = 0; getItemAt(i) != null; i++) {
            rows.addElement(getItemAt(i));
        }
        synchronized (this.entries) {
            for (int i = 0; i < this.entries.size(); i++) {
                if (shows(this.entries.elementAt(i))) {
                    rows.addElement(this.entries.elementAt(i));
                }
            }
        }
        synchronized (this.items) {
            this.items.removeAllElements();
            for (int i = 0; i < rows.size(); i++) {
                this.items.addElement(rows.elementAt(i));
            }
        }
        this.savedState = null;
        if (this.autoScroll && !rows.isEmpty()) {
            focus = (FormItem) rows.lastElement();
        } else if ((focus == null || !rows.contains(focus)) && this.selectedIndex >= 0 && this.selectedIndex < rows.size()) {
            focus = (FormItem) rows.elementAt(this.selectedIndex);
        }
        if (focus != null && rows.contains(focus) && isSelectable(focus)) {
            setCurrentItem(focus);
        }
        invalidateLayout();
    }

    public final void refreshView() {
        Image icon = this.hasHeader ? this.headerImage : null;
        if (icon != null && (this.flags & 1) != 0) {
            icon = Icons.unread(icon);
        }
        setIcon(icon);
    }

    public final void refreshItems() {
        refreshList();
        updateHeader();
        refreshView();
    }

    public final void refreshAll() {
        refreshList();
        refreshView();
    }

    public final void setHeaderImage(Image image) {
        this.headerImage = image;
        refreshView();
    }

    /** 1 brings the list to the front. */
    public final void setViewMode(byte viewMode) {
        refreshAll();
        if (viewMode == 1) {
            show();
        }
    }

    public final boolean isShowing() {
        return current == this;
    }

    public final boolean checkConnected() {
        if (ChatClient.getInstance().isConnected()) {
            return true;
        }
        showMessage(Strings.get("You are offline."), 1);
        return false;
    }

    /** A Yes/No question; Yes comes back as a MenuCommand of type 2 whose target is cmd. */
    public final void showConfirm(String text, int type, Command cmd) {
        Popups.dialog.confirm(text, type, cmd, this);
    }

    public void disconnect() {
        this.savedState = null;
        refreshAll();
    }

    public void onResume() {
        refreshAll();
    }

    public void onShow() {
        this.flags &= ~1;
        refreshItems();
        super.onShow();
    }

    public final void onEvent(EventSource source, Object payload) {
        refreshAll();
    }

    // ---- commands ----

    public void addCommands(Vector v) {
        super.addCommands(v);
        addCommand(v, this.homeCommand);
        addCommand(v, this.addFriendCommand);
        addCommand(v, this.deleteCommand);
        buildCommands(v);
    }

    public void onItemSelected(FormItem item) {
        if (item instanceof Entry) {
            openItem((Entry) item);
        }
    }

    /** The subclass acts first; Home, Add friend and Delete (after its Yes) are done here when it leaves them. */
    public void commandAction(Command c, Displayable d) {
        if (c == CMD_BACK) {
            super.commandAction(c, d);
        } else if (handleCommand(c)) {
            return;
        } else if (c == this.homeCommand) {
            if (this.displayable instanceof OwnerScreen && ((OwnerScreen) this.displayable).from != null) {
                ((OwnerScreen) this.displayable).from.show();
            } else {
                close();
            }
        } else if (c == this.addFriendCommand) {
            showNewContactDialog();
        } else if (c == this.deleteCommand) {
            if (getSelected() != null) {
                showConfirm(Strings.get("Confirm to delete?"), 12, this.deleteCommand);
            }
        } else if (c instanceof MenuCommand && ((MenuCommand) c).code == 2 && ((MenuCommand) c).target == this.deleteCommand) {
            Entry e = getSelected();
            if (e != null) {
                removeEntry(e, true);
            }
        }
    }
}
