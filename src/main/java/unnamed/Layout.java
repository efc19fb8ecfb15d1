/*
 * Sizes, draws and drives a popup list of commands that can open nested submenus. setItems copies
 * the commands, picks a width from the labels and wraps the caption. The height and row positions
 * that draw and pointerPressed use come from that, so it should run before either. Open menus form
 * a chain through child: drawing goes from the outer menu inward, while keys and taps go to the
 * innermost open one first. select either opens a SubMenu child or closes the menu and passes the
 * command to listener, or else to target. Each change of open, child or selectedIndex is followed
 * by Popups.refresh().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A popup list of commands drawn over the screen: the soft-key menu, a submenu or a choice dialog (with a caption). */
public abstract class Layout {
    public String caption;
    public int left, top, width, height;
    /**
     * -1 means no row is selected; select and handleKey ignore any index outside the item range.
     */
    public int selectedIndex = -1;
    public boolean open;
    public boolean root = true;
    public Vector items = new Vector();
    public Screen owner;
    /** The screen whose commands these are; gets the chosen command unless listener is set. */
    public AlertScreen target;
    /** A CommandListener that gets the chosen command instead of target. */
    public Object listener;

    /**
     * The submenu opened from the selected row. It is drawn over this menu and gets the keys while
     * it is open; every close clears it.
     */
    protected Layout child;
    /**
     * The caption wrapped to width - 8, rebuilt by setItems; rowTop and height both count these
     * lines.
     */
    private Vector captionLines = new Vector();

    public Layout(Screen owner) {
        this.owner = owner;
    }

    // ---- geometry ----

    public static int getBarGap() {
        return Icons.menuFontHeight + 4;
    }

    public static int rowHeight() {
        return Math.max(Icons.ICON_SIZE, Icons.menuFontHeight + 2);
    }

    public int getFooterHeight() {
        return AlertScreen.current != null ? AlertScreen.current.getFooterHeight() : getBarGap();
    }

    public void setItems(Vector v) {
        this.items = new Vector();
        Font f = Icons.menuFont;
        // Starting width: a dialog with a caption takes almost the full screen, a plain menu a
        // third; on a 240 px screen that is 224 or 80.
        int w = this.caption != null ? AlertScreen.screenWidth - 16 : AlertScreen.screenWidth / 3;
        for (int i = 0; v != null && i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            this.items.addElement(c);
            // Row width is the label plus 12 px padding plus the icon column; a row with sub-items
            // adds 14 px for its ">" marker.
            int cw = f.stringWidth(c.getLabel()) + 12 + Icons.ICON_SIZE;
            if (hasSubItems(c)) {
                cw += 14;
            }
            w = Math.max(w, cw);
        }
        // Capped 8 px short of the screen, so 232 on a 240 px screen, however long a label is.
        this.width = Math.min(w, AlertScreen.screenWidth - 8);
        this.captionLines = wrap(this.caption, f, this.width - 8);
        // Example: 2 caption lines of a 14 px font and 3 rows of 18 px give 28 + 54 + 4 = 86.
        this.height = this.captionLines.size() * f.getHeight() + this.items.size() * rowHeight() + 4;
    }

    private int rowTop(int i) {
        // The 2 px offset skips the border. Passing items.size() gives the bottom edge of the last
        // row, which the pointer hit test uses.
        return this.top + 2 + this.captionLines.size() * Icons.menuFont.getHeight() + i * rowHeight();
    }

    private static boolean hasSubItems(Command c) {
        return c instanceof MenuCommand && !((MenuCommand) c).isEmpty();
    }

    private static boolean isSeparator(Command c) {
        // A row labelled "-" is drawn as a rule, skipped by navigation and ignored by select.
        return "-".equals(c.getLabel());
    }

    // ---- drawing ----

    public void paintMenu(Graphics g, int contentTop) {
        draw(g);
    }

    public void draw(Graphics g) {
        if (!this.open) {
            return;
        }
        Font f = Icons.menuFont;
        int rh = rowHeight();
        int[] shadow = Theme.shadowColors;
        for (int i = 0; i < shadow.length; i++) {
            g.setColor(shadow[i]);
            // Each shadow colour adds one right and one bottom line, shifted a pixel further out,
            // so the first colour lies nearest the box.
            g.drawLine(this.left + this.width + i, this.top + i + 1, this.left + this.width + i, this.top + this.height + i);
            g.drawLine(this.left + i + 1, this.top + this.height + i, this.left + this.width + i, this.top + this.height + i);
        }
        g.setColor(Theme.messageBackground);
        g.fillRect(this.left, this.top, this.width, this.height);
        g.setColor(Theme.highlightBorderColor);
        // drawRect covers width + 1 pixels, hence the -1 to stay inside the filled area.
        g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
        g.setFont(f);
        int y = this.top + 2;
        for (int i = 0; i < this.captionLines.size(); i++) {
            g.setColor(Theme.messageTextColor);
            g.drawString((String) this.captionLines.elementAt(i), this.left + 4, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
        }
        for (int i = 0; i < this.items.size(); i++) {
            Command c = (Command) this.items.elementAt(i);
            int ry = rowTop(i);
            if (isSeparator(c)) {
                g.setColor(Theme.highlightBorderColor);
                g.drawLine(this.left + 4, ry + rh / 2, this.left + this.width - 5, ry + rh / 2);
                continue;
            }
            boolean sel = i == this.selectedIndex;
            if (sel) {
                g.setColor(Theme.highlightColor);
                g.fillRect(this.left + 2, ry, this.width - 4, rh);
            }
            int x = this.left + 4;
            Image icon = c instanceof MenuCommand ? ((MenuCommand) c).icon : null;
            if (icon != null) {
                g.drawImage(icon, x, ry + (rh - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            // The icon column is reserved even when a row has no icon, so all labels line up.
            x += Icons.ICON_SIZE + 2;
            g.setColor(sel ? Theme.focusTextColor : Theme.messageTextColor);
            g.drawString(c.getLabel(), x, ry + (rh - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            if (hasSubItems(c)) {
                g.drawString(">", this.left + this.width - 4, ry + (rh - f.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
        Layout sub = this.child;
        if (sub != null && sub.open) {
            // The open child is painted last so it lies over this menu; the base paintMenu ignores
            // the row top it is given.
            sub.paintMenu(g, rowTop(this.selectedIndex));
        }
    }

    // ---- input ----

    /** The innermost open menu, which gets the keys. */
    public final Layout active() {
        Layout m = this;
        while (m.child != null && m.child.open) {
            m = m.child;
        }
        return m;
    }

    public boolean isOpen() {
        return this.open;
    }

    /** Routes a key to the innermost open menu. */
    public final boolean dispatchKey(int keyCode, int gameAction, String keyName) {
        Layout m = active();
        // Only a menu with root set handles UP/DOWN here; on any other menu every key goes
        // straight to handleKey.
        if (m.root && m.handleNavigation(keyCode)) {
            return true;
        }
        return m.handleKey(keyCode, gameAction, keyName);
    }

    public boolean handleNavigation(int keyCode) {
        // Without a canvas the game action is 0, so no step is taken and the key falls through.
        int ga = AlertScreen.canvas == null ? 0 : AlertScreen.canvas.gameAction(keyCode);
        int step = ga == Canvas.UP ? -1 : ga == Canvas.DOWN ? 1 : 0;
        int n = this.items.size();
        if (step == 0 || n == 0) {
            return false;
        }
        int i = this.selectedIndex;
        for (int k = 0; k < n; k++) {
            // Moves with wrap-around and skips separators, trying at most n rows. For example,
            // with n = 4, index 3 and step 1 it goes to 0, or to 1 if row 0 is "-".
            i = (i + step + n) % n;
            if (!isSeparator((Command) this.items.elementAt(i))) {
                break;
            }
        }
        this.selectedIndex = i;
        Popups.refresh();
        return true;
    }

    /** FIRE or the left soft key picks, RIGHT opens a submenu, the right soft key closes. */
    public boolean handleKey(int keyCode, int gameAction, String keyName) {
        if (isRightSoftKey(keyCode, keyName)) {
            closeMenu();
            return true;
        }
        // c is null when nothing valid is selected, so RIGHT then does nothing.
        Command c = this.selectedIndex >= 0 && this.selectedIndex < this.items.size()
                ? (Command) this.items.elementAt(this.selectedIndex) : null;
        if (isLeftSoftKey(keyCode, keyName) || gameAction == Canvas.FIRE || (gameAction == Canvas.RIGHT && c != null && hasSubItems(c))) {
            select();
            return true;
        }
        // Digits 1 to 9 pick a row directly: '3' selects index 2 when there are at least 3 items;
        // a separator picked this way does nothing.
        if (keyCode >= '1' && keyCode <= '9' && keyCode - '1' < this.items.size()) {
            this.selectedIndex = keyCode - '1';
            select();
            return true;
        }
        return false;
    }

    /** Opens the selected submenu, or closes every menu and hands the selected command on. */
    public final void select() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size()) {
            return;
        }
        Command c = (Command) this.items.elementAt(this.selectedIndex);
        if (isSeparator(c)) {
            return;
        }
        if (hasSubItems(c)) {
            // The submenu inherits target and listener, so a command chosen at any depth goes to
            // the same receiver.
            SubMenu sub = new SubMenu(this.owner, (MenuCommand) c, this);
            sub.target = this.target;
            sub.listener = this.listener;
            this.child = sub;
            Popups.refresh();
            return;
        }
        // The menus are closed before commandAction runs.
        backToRoot();
        Object l = this.listener != null ? this.listener : this.target;
        // If neither listener nor target is a CommandListener, the menu still closes but the
        // command goes nowhere.
        if (l instanceof CommandListener) {
            ((CommandListener) l).commandAction(c, AlertScreen.canvas);
        }
        Popups.refresh();
    }

    public boolean pointerPressed(int x, int y) {
        // Collects the open chain from this menu to the innermost one.
        Vector chain = new Vector();
        Layout m = this;
        chain.addElement(m);
        while (m.child != null && m.child.open) {
            m = m.child;
            chain.addElement(m);
        }
        // The innermost menu is tested first because it is drawn on top of its parents.
        for (int k = chain.size() - 1; k >= 0; k--) {
            m = (Layout) chain.elementAt(k);
            // The hit area spans the rows only, from the top of the first row to the bottom of the
            // last, and leaves out the caption.
            if (m.items.size() > 0 && x >= m.left && x < m.left + m.width && y >= m.rowTop(0) && y < m.rowTop(m.items.size())) {
                m.child = null;
                m.open = true;
                // Example: rowTop(0) = 50, a row height of 18 and y = 90 give (90 - 50) / 18 = 2.
                m.selectedIndex = (y - m.rowTop(0)) / rowHeight();
                m.select();
                return true;
            }
            // A tap on the caption or border is consumed without any action.
            if (x >= m.left && x < m.left + m.width && y >= m.top && y < m.top + m.height) {
                return true;
            }
        }
        // A tap outside every open menu closes the innermost one; the tap is reported as handled
        // either way.
        active().backToRoot();
        return true;
    }

    public void closeMenu() {
        this.open = false;
        this.child = null;
        Popups.refresh();
    }

    public void activate() {
        this.open = true;
        this.child = null;
        Popups.refresh();
    }

    /** Closes this menu; SubMenu also closes its parents. */
    public boolean backToRoot() {
        // Returns false when the menu was already closed, so a caller can tell whether anything
        // changed.
        if (!this.open) {
            return false;
        }
        this.open = false;
        this.child = null;
        Popups.refresh();
        return true;
    }

    // ---- soft keys ----

    public static boolean isLeftSoftKey(int keyCode, String keyName) {
        // Fixed soft-key codes are checked first; otherwise the key name is searched for "SOFT1".
        if (keyCode == -6 || keyCode == -21) {
            return true;
        }
        // Key code 0 never counts, whatever its name.
        return keyCode != 0 && keyName != null && keyName.toUpperCase().indexOf("SOFT1") >= 0;
    }

    public static boolean isRightSoftKey(int keyCode, String keyName) {
        if (keyCode == -7 || keyCode == -22) {
            return true;
        }
        return keyCode != 0 && keyName != null && keyName.toUpperCase().indexOf("SOFT2") >= 0;
    }

    /** Splits text at newlines and between words so that each line fits maxW. */
    public static Vector wrap(String text, Font f, int maxW) {
        Vector out = new Vector();
        if (text == null) {
            return out;
        }
        int start = 0;
        int len = text.length();
        while (start < len) {
            // Each newline ends a paragraph, and each paragraph is wrapped on its own; an empty
            // paragraph between two newlines adds no line.
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            while (start < end) {
                int cut = end;
                // Moves the cut back to the last space inside the line, or else by one character.
                // At least one character is always kept, so even a character wider than maxW still
                // makes progress.
                while (cut > start + 1 && f.substringWidth(text, start, cut - start) > maxW) {
                    int sp = text.lastIndexOf(' ', cut - 1);
                    cut = sp > start ? sp : cut - 1;
                }
                out.addElement(text.substring(start, cut));
                start = cut;
                // Leading spaces of the next line are dropped.
                while (start < end && text.charAt(start) == ' ') {
                    start++;
                }
            }
            // Steps past the newline that ended this paragraph.
            start = end + 1;
            if (nl >= 0 && start >= len) {
                break;
            }
        }
        return out;
    }
}
