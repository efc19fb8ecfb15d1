package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A scrolling list of FormItems under a title bar; UP/DOWN move the focus over focusable items, FIRE or a tap selects. */
public class ItemForm extends AlertScreen implements Page, WebForm {
    public static final Command exitCommand = new MenuCommand(Strings.get("Exit"), Command.SCREEN, 1000);
    public static final Command CMD_BACK = new MenuCommand(Strings.get("Back"), Command.BACK, 100);
    /** The Back of a closable form, for subclasses that build their whole menu. */
    private static final int MARGIN = 2;
    private static final Hashtable handlers = new Hashtable();
    /** Bumped by invalidateLayout; a form lays out again when its own stamp differs. */
    private static int layoutStamp = 1;

    public Vector items = new Vector();
    /** Extra soft-key commands, handed to the listener set by setListener. */
    public Vector commands;
    public int menuBackground = -1, menuForeground = -1;
    public int scrollY, baseY;
    /** Focus the first visible focusable item when nothing has the focus. */
    public boolean autoSelect = true;

    private String title;
    private Image icon;
    private boolean closable;
    private FormItem focused;
    private boolean repaintEnabled = true;
    private int laidOut, laidOutWidth, contentHeight;
    private int pressX, pressY, pressScroll;
    private boolean dragged, reveal;

    // ---- a page's state (BrowserForm; header and items: docs/page-format.md) ----
    public Vector inputFields = new Vector();
    /** The page's actions (LinkAction), from its header. */
    public Vector actions = new Vector();
    /** Commands given from outside (the home screen's); on the home page they are the whole menu. */
    public Vector menuItems;
    public DataLoader backgroundTask;
    public boolean parsing, isHome;
    public int linkColor = -1, textColor = -1;
    public String pageUrl, referrer, iconPath;
    public byte[] postData;
    public Object requestFlags;
    public FormButton leftSoftItem;
    /** Header flags: 1 cacheable, 2 wrap text, 4 reload allowed offline, 8 toolbar visible. */
    public int pageFlags;
    /** Back to the page before (set by the page's Navigator while there is one). */
    public Command backCommand;
    /** Opens the page's links (its Navigator); null: the platform. */
    public UrlHandler linkHandler;
    private String location;
    private Hashtable ints;
    private boolean dispatching;

    public ItemForm() {
        this(null, null, false);
    }

    /** closable adds a Back command that dismisses the form. */
    public ItemForm(String title, Image icon, boolean closable) {
        this.title = title;
        this.icon = icon;
        this.closable = closable;
    }

    // ---- statics ----

    /** url "scheme:..." opened through openLink goes to handler first. */
    public static void registerHandler(String scheme, UrlHandler handler) {
        handlers.put(scheme, handler);
    }

    public static void invalidateLayout() {
        layoutStamp++;
        refresh();
    }

    /** Closes the soft-key menu and the choice dialog. */
    public static void dismissCurrent() {
        Popups.menu.closeMenu();
        Popups.dialog.closeMenu();
    }

    public static Vector splitLines(String s) {
        Vector v = new Vector();
        int start = 0;
        for (int nl; s != null && (nl = s.indexOf('\n', start)) >= 0; start = nl + 1) {
            v.addElement(s.substring(start, nl));
        }
        if (s != null) {
            v.addElement(s.substring(start));
        }
        return v;
    }

    /** Layout flags of an item on a line of its own, right-aligned in right-to-left text. */
    public static int defaultLayout() {
        return 2 | (FormItem.rtl ? 8 : 0);
    }

    // ---- title ----

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
        refresh();
    }

    public void setTitle(String title, Image icon) {
        this.icon = icon;
        setTitle(title);
    }

    public void setIcon(Image icon) {
        this.icon = icon;
        refresh();
    }

    private int titleHeight() {
        if (StringUtil.isEmpty(this.title) && this.icon == null) {
            return 0;
        }
        return alertHeight() + Math.max(Icons.titleFont.getHeight(), this.icon == null ? 0 : this.icon.getHeight()) + 4;
    }

    /** The alert bar's strip over the top of the screen while it lists alerts: the title goes under it. */
    private static int alertHeight() {
        return AlertBar.getInstance().getAlertCount() > 0 ? Icons.smallFont.getHeight() : 0;
    }

    /** Height of the item area between the title bar and the soft-key bar. */
    public final int getViewHeight() {
        return screenHeight - titleHeight() - getFooterHeight();
    }

    // ---- items ----

    public void addItem(FormItem item) {
        insertItem(item, this.items.size());
    }

    public final void insertItem(FormItem item, int index) {
        synchronized (this.items) {
            this.items.insertElementAt(item, Math.max(0, Math.min(index, this.items.size())));
        }
        changed();
    }

    /** Inserts item before the anchor (the first item with a non-zero extra, as a notification line), else appends. */
    public FormItem insertBeforeAnchor(FormItem item) {
        int i = 0;
        synchronized (this.items) {
            while (i < this.items.size() && !(this.items.elementAt(i) instanceof ExtraItem && ((ExtraItem) this.items.elementAt(i)).getExtra() != 0)) {
                i++;
            }
        }
        insertItem(item, i);
        return item;
    }

    public void removeItem(FormItem item) {
        if (item == null) {
            return;
        }
        synchronized (this.items) {
            this.items.removeElement(item);
        }
        changed();
    }

    public void clear() {
        synchronized (this.items) {
            this.items.removeAllElements();
        }
        this.focused = null;
        this.scrollY = this.baseY;
        changed();
    }

    /** Shows the form with its status line cleared; the items stay (a browser fills them after). */
    public final void clearItems() {
        this.status = null;
        show();
    }

    /** Back to the top with nothing focused; the items stay. */
    public final void resetForm() {
        this.focused = null;
        this.scrollY = this.baseY;
        refresh();
    }

    /** Appends a wrapped line of text. */
    public final void addText(String text) {
        addItem(new InputBox(this, text, 2, -1, -1));
    }

    public final void addSeparator() {
        addItem(new LineItem(this, 0));
    }

    /** Marks the layout for renewal before items change. */
    public final void beginUpdate() {
        invalidateLayout();
    }

    public FormItem selectedItem() {
        FormItem f = this.focused;
        return f != null && this.items.contains(f) ? f : null;
    }

    public final void setCurrentItem(FormItem item) {
        this.focused = item;
        this.reveal = true;
        refresh();
    }

    public final boolean isSelectable(FormItem item) {
        return item != null && !item.hidden && item.isFocusable();
    }

    // ---- batch updates and repaint ----

    /** false before a batch of changes (no repaints), true after it (layout and repaint once). */
    public final void setRepaintEnabled(boolean enabled) {
        this.repaintEnabled = enabled;
        if (enabled) {
            invalidateLayout();
        }
    }

    private void changed() {
        layoutStamp++;
        if (this.repaintEnabled) {
            refresh();
        }
    }

    public void itemChanged(FormItem item) {
        refresh();
    }

    // ---- navigation ----

    /** The hook for an item that leads somewhere (a link, a button); opens its href by default. */
    public boolean navigateTo(FormItem item) {
        if (item instanceof CommandItem && ((CommandItem) item).command != null) {
            // a button made for a command (CommandItem(form, command, attrib)) runs it on its form
            commandAction(((CommandItem) item).command, null);
            return true;
        }
        return openItem(item);
    }

    public boolean openItem(FormItem item) {
        if (item == null || StringUtil.isEmpty(item.getHref())) {
            return false;
        }
        openLink(item.getHref());
        return true;
    }

    /** A page opens url through its link handler (its Navigator); other forms hand it to the platform. */
    public void openUrl(String url) {
        if (this.linkHandler == null || !this.linkHandler.handleNative(url)) {
            super.openUrl(url);
        }
    }

    /** Gives url to the handler registered for its scheme, else to openUrl. */
    public void openLink(String url) {
        int c = url.indexOf(':');
        UrlHandler h = c > 0 ? (UrlHandler) handlers.get(url.substring(0, c)) : null;
        if (h == null || !h.handleNative(url)) {
            openUrl(url);
        }
    }

    /** FIRE or a tap on item. */
    public void onItemSelected(FormItem item) {
        item.activate();
    }

    /** A choice dialog over the form; the pick goes to listener (a CommandListener) or else to this form. */
    public final void showChoice(String text, Object listener, Vector cmds, int selected) {
        Popups.dialog.show(text, cmds, this, listener, selected);
    }

    // ---- lifecycle ----

    public void onShow() {
        onStart();
    }

    public void onHide() {
        deactivate();
    }

    public void onStart() {
    }

    public void deactivate() {
    }

    public void onLeft() {
        deactivate();
    }

    /** Empties the form and leaves it when it is shown. */
    public void dispose() {
        clear();
        if (current == this) {
            close();
        }
    }

    // ---- commands ----

    public void addCommands(Vector v) {
        for (int i = 0; this.commands != null && i < this.commands.size(); i++) {
            addCommand(v, (Command) this.commands.elementAt(i));
        }
    }

    /** A closable form has Back, whether or not its own addCommands lists it. */
    public Vector getCommands() {
        Vector v = super.getCommands();
        if (this.isHome && this.menuItems != null) {
            v = new Vector();
            for (int i = 0; i < this.menuItems.size(); i++) {
                addCommand(v, (Command) this.menuItems.elementAt(i));
            }
        }
        if (this.closable) {
            addCommand(v, CMD_BACK);
        }
        addCommand(v, this.backCommand);
        return v;
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == CMD_BACK && this.closable && !handleCommand(cmd)) {
            onDismiss();
            return;
        }
        // A listener may hand the command back (the home screen to its page): once round is enough.
        if (this.dispatching) {
            return;
        }
        this.dispatching = true;
        try {
            super.commandAction(cmd, d);
        } finally {
            this.dispatching = false;
        }
    }

    /** Back dismisses the form; a Yes (MenuCommand code 2) whose target is an item navigates to it. */
    public boolean handleCommand(Command cmd) {
        if (cmd == CMD_BACK) {
            onDismiss();
            return true;
        }
        if (cmd instanceof MenuCommand && ((MenuCommand) cmd).code == 2 && ((MenuCommand) cmd).target instanceof FormItem) {
            navigateTo((FormItem) ((MenuCommand) cmd).target);
            return true;
        }
        return false;
    }

    // ---- layout and painting ----

    private void layoutItems() {
        Font f = font;
        int w = screenWidth - 2 * MARGIN - getScrollbarWidth();
        int[] out = new int[3];
        int x = 0;
        int y = 0;
        int bottom = 0;
        for (int i = 0; i < this.items.size(); i++) {
            FormItem it = (FormItem) this.items.elementAt(i);
            if (it.hidden) {
                continue;
            }
            it.layout(f, (short) x, y, (short) 0, bottom, (short) w, out);
            it.height = out[2] - it.y;
            if (out[0] > it.x) {
                it.width = out[0] - it.x;
            }
            bottom = it.y > y ? out[2] : Math.max(bottom, out[2]);
            if (out[0] <= 0 && out[1] > y) {
                y = bottom = Math.max(out[1], bottom);
            } else if (out[1] != y) {
                y = out[1];
                bottom = Math.max(out[2], y);
            }
            x = out[0];
        }
        this.contentHeight = bottom;
        this.laidOut = layoutStamp;
        this.laidOutWidth = screenWidth;
        if (this.autoSelect && selectedItem() == null) {
            for (int i = 0; i < this.items.size(); i++) {
                FormItem it = (FormItem) this.items.elementAt(i);
                if (isSelectable(it) && it.y >= this.scrollY && it.y < this.scrollY + getViewHeight()) {
                    this.focused = it;
                    break;
                }
            }
        }
    }

    private void validate() {
        synchronized (this.items) {
            if (this.laidOut != layoutStamp || this.laidOutWidth != screenWidth) {
                layoutItems();
            }
            if (this.reveal) {
                this.reveal = false;
                ensureVisible(selectedItem());
            }
            this.scrollY = Math.max(0, Math.min(this.scrollY, this.contentHeight - getViewHeight()));
        }
    }

    public void paint(Graphics g) {
        int th = titleHeight();
        int viewH = getViewHeight();
        int w = screenWidth - 2 * MARGIN - getScrollbarWidth();
        validate();
        synchronized (this.items) {
            g.setClip(0, th, screenWidth, viewH);
            for (int i = 0; i < this.items.size(); i++) {
                FormItem it = (FormItem) this.items.elementAt(i);
                int oy = it.y - this.scrollY;
                if (!it.hidden && oy < viewH && oy + it.getHeight() > 0) {
                    g.setFont(font);
                    it.paint(g, MARGIN, th, w, oy, it == this.focused);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight - getFooterHeight());
        if (this.contentHeight > viewH) {
            int sw = getScrollbarWidth();
            g.setColor(Theme.highlightBorderColor);
            g.fillRect(screenWidth - sw, th + this.scrollY * viewH / this.contentHeight, sw, Math.max(4, viewH * viewH / this.contentHeight));
        }
        if (th > 0) {
            g.setColor(Theme.barBackground);
            g.fillRect(0, 0, screenWidth, th);
            int tx = MARGIN;
            if (this.icon != null) {
                g.drawImage(this.icon, tx, (th + alertHeight() - this.icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                tx += this.icon.getWidth() + MARGIN;
            }
            g.setColor(Theme.barForeground);
            g.setFont(Icons.titleFont);
            StringUtil.drawString(StringUtil.nullToEmpty(this.title), 0, StringUtil.nullToEmpty(this.title).length(), screenWidth - tx - MARGIN, g, tx,
                    (th + alertHeight() - Icons.titleFont.getHeight()) / 2, 0);
        }
    }

    private void ensureVisible(FormItem item) {
        if (item == null) {
            return;
        }
        int viewH = getViewHeight();
        if (item.y < this.scrollY) {
            this.scrollY = item.y;
        } else if (item.y + item.getHeight() > this.scrollY + viewH) {
            this.scrollY = Math.min(item.y, item.y + item.getHeight() - viewH);
        }
    }

    /** Moves the focus to the next focusable item in dir (1 down, -1 up) when it is in view, else scrolls a step. */
    private void moveFocus(int dir) {
        validate();
        int viewH = getViewHeight();
        FormItem next = null;
        synchronized (this.items) {
            int i = this.items.indexOf(selectedItem());
            if (i < 0) {
                i = dir > 0 ? -1 : this.items.size();
            }
            for (i += dir; i >= 0 && i < this.items.size() && next == null; i += dir) {
                if (isSelectable((FormItem) this.items.elementAt(i))) {
                    next = (FormItem) this.items.elementAt(i);
                }
            }
        }
        int step = Math.max(lineHeight, viewH / 3);
        boolean inView = next != null && (dir > 0 ? next.y < this.scrollY + viewH : next.y + next.getHeight() > this.scrollY);
        boolean canScroll = dir > 0 ? this.scrollY + viewH < this.contentHeight : this.scrollY > 0;
        if (next != null && (inView || !canScroll)) {
            this.focused = next;
            int s = this.scrollY;
            ensureVisible(next);
            this.scrollY = Math.max(s - step, Math.min(s + step, this.scrollY));
        } else if (canScroll) {
            this.scrollY += dir * step;
        }
        validate();
        refresh();
    }

    // ---- input ----

    public boolean handleKey(int keyCode) {
        int ga = keyAction(keyCode);
        if (ga == Canvas.UP || ga == Canvas.DOWN) {
            moveFocus(ga == Canvas.UP ? -1 : 1);
            return true;
        }
        FormItem it = selectedItem();
        if (ga == Canvas.FIRE && it != null) {
            onItemSelected(it);
            return true;
        }
        return false;
    }

    /** The visible item under the screen point (x,y), or null. */
    private FormItem itemAt(int x, int y) {
        validate();
        int cx = x - MARGIN;
        int cy = y - titleHeight() + this.scrollY;
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i >= 0; i--) {
                FormItem it = (FormItem) this.items.elementAt(i);
                if (!it.hidden && it.contains(cx, cy)) {
                    return it;
                }
            }
        }
        return null;
    }

    public void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    public void onPointerPressed(int x, int y) {
        this.pressX = x;
        this.pressY = y;
        this.pressScroll = this.scrollY;
        this.dragged = false;
        FormItem it = itemAt(x, y);
        if (isSelectable(it)) {
            this.focused = it;
        }
    }

    public void pointerDragged(int x, int y) {
        if (Math.abs(y - this.pressY) > lineHeight / 2) {
            this.dragged = true;
        }
        this.scrollY = this.pressScroll - (y - this.pressY);
        validate();
    }

    public void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }

    public void onPointerReleased(int x, int y) {
        FormItem it = this.dragged ? null : itemAt(x, y);
        if (it != null && it == this.focused) {
            onItemSelected(it);
        }
    }

    // ---- pages ----

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String url) {
        this.location = url;
    }

    public void setUrl(String url) {
        this.pageUrl = url;
    }

    /** url made absolute against base: kept when it has a scheme or base has none; "/x" and "#x" as on the web. */
    public static String resolve(String base, String url) {
        if (url == null || StringUtil.isEmpty(base) || url.indexOf(':') > 0) {
            return url;
        }
        int q = base.indexOf('?');
        String path = q < 0 ? base : base.substring(0, q);
        if (url.startsWith("#")) {
            int h = path.indexOf('#');
            return (h < 0 ? path : path.substring(0, h)) + url;
        }
        int s = path.indexOf("://");
        if (url.startsWith("/")) {
            int root = s < 0 ? -1 : path.indexOf('/', s + 3);
            return s < 0 ? url : (root < 0 ? path : path.substring(0, root)) + url;
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "/" + url : path.substring(0, slash + 1) + url;
    }

    public String resolveUrl(String url) {
        return resolve(StringUtil.orDefault(this.location, this.pageUrl), url);
    }

    /** Empties the page before a new one is parsed into it. */
    public void resetLoaded() {
        clear();
        this.inputFields.removeAllElements();
        this.actions.removeAllElements();
        this.backgroundTask = null;
        this.leftSoftItem = null;
    }

    /** A header field (Dialogs.readHeader): 1 title, 2 URL, 3 icon path, 4 link colour, 5 text colour, 6 flags, 7 action. */
    public void readField(byte tag, byte[] data) throws IOException {
        switch (tag) {
        case 1: setTitle(StringUtil.fromBytes(data)); break;
        case 2: this.pageUrl = StringUtil.fromBytes(data); break;
        case 3: this.iconPath = StringUtil.fromBytes(data); break;
        case 4: this.linkColor = Dialogs.toInt(data); break;
        case 5: this.textColor = Dialogs.toInt(data); break;
        case 6: this.pageFlags = Dialogs.toInt(data); break;
        case 7:
            if (data != null) {
                java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(data);
                byte[] label = new byte[in.read() << 8 | in.read()];
                Dialogs.readFully(in, label);
                byte[] url = new byte[in.read() << 8 | in.read()];
                Dialogs.readFully(in, url);
                this.actions.addElement(new LinkAction(StringUtil.fromBytes(label), StringUtil.fromBytes(url)));
            }
            break;
        default: break;
        }
    }

    public final boolean isCacheable() {
        return (this.pageFlags & 1) != 0;
    }

    public final boolean isTextWrapped() {
        return (this.pageFlags & 2) != 0;
    }

    public final boolean canReload() {
        return (this.pageFlags & 4) != 0;
    }

    public final boolean isToolbarVisible() {
        return (this.pageFlags & 8) != 0;
    }

    /** Links the page handles itself: its Navigator's page actions, "#anchor", "native:" (the platform). */
    public boolean handleInline(FormItem item) {
        if (item != null && this.linkHandler instanceof Navigator && ((Navigator) this.linkHandler).runAction(this, item)) {
            return true;
        }
        String h = item == null ? null : item.getHref();
        if (h == null) {
            return false;
        }
        if (h.startsWith("#")) {
            scrollToAnchor(h);
            return true;
        }
        if (h.startsWith("native:")) {
            MORANGE.openUrl(h.substring(7), this);
            return true;
        }
        return false;
    }

    /** Focuses the item named by the URL's fragment. */
    public final void scrollToAnchor(String url) {
        String name = url.substring(url.indexOf('#') + 1);
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                FormItem it = (FormItem) this.items.elementAt(i);
                if (name.equals(it.getName())) {
                    setCurrentItem(it);
                    return;
                }
            }
        }
    }

    public final int getPopupWidth() {
        return screenWidth * 4 / 5;
    }

    /** Fills the form with a text. */
    public final void setContent(String text) {
        clear();
        addText(text);
    }

    /** Shows the form as a popup over owner. */
    public final void setOwner(ScreenBase owner) {
        this.popup = owner;
    }

    // ---- Page ----

    public final TabBar getTabBar() {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.elementAt(i) instanceof TabBar) {
                    return (TabBar) this.items.elementAt(i);
                }
            }
        }
        return null;
    }

    /** Inserts item after the anchor (the first item with a non-zero extra), else appends it. */
    public final void addItem(ExtraItem item) {
        int i = 0;
        synchronized (this.items) {
            while (i < this.items.size() && !(this.items.elementAt(i) instanceof ExtraItem && ((ExtraItem) this.items.elementAt(i)).getExtra() != 0)) {
                i++;
            }
            i = i < this.items.size() ? i + 1 : i;
        }
        insertItem((FormItem) item, i);
    }

    public final void addItem(MessageItem item) {
        addItem((FormItem) item);
    }

    public final void addItem(LineItem item) {
        addItem((FormItem) item);
    }

    public final void replaceItem(MessageItem old, MessageItem item) {
        synchronized (this.items) {
            int i = this.items.indexOf(old);
            if (i < 0) {
                this.items.addElement(item);
            } else {
                this.items.setElementAt(item, i);
            }
        }
        changed();
    }

    public final int getInt(String key) {
        Integer v = this.ints == null ? null : (Integer) this.ints.get(key);
        return v == null ? 0 : v.intValue();
    }

    public final void setInt(String key, int value) {
        if (this.ints == null) {
            this.ints = new Hashtable();
        }
        this.ints.put(key, new Integer(value));
    }
}
