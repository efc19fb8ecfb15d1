/*
 * Draws AlertScreen.current and routes every key and pointer event through a fixed priority chain.
 * paint fills the background and paints the screen clipped above its footer bar. It then draws the
 * soft-key bar, the alert bar, the menu, the progress overlays, the dialog and finally the message
 * bar, so each later layer covers the earlier ones. Input first goes to the message bar, then to
 * progress views, the dialog, the menu and the alert bar, and only then to the soft keys or the
 * screen. Static fields on AlertScreen (size, held key, pointer position, touch flag) are the
 * shared state written here and read back when the bar is painted.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The one Canvas: paints AlertScreen.current, then the soft-key bar, menus and overlays, and forwards keys and taps. */
public final class ScreenCanvas extends Canvas {
    /**
     * True only while a press that reached the current screen is in progress. Drag and release go
     * to the screen only then, so presses taken by the bar, a menu or a dialog never send it a
     * stray drag or release.
     */
    private boolean pointerToScreen;

    public ScreenCanvas() {
        setFullScreenMode(true);
        // Set before updateSize and setCurrent so the shared statics are in place before the first
        // paint can run.
        AlertScreen.canvas = this;
        AlertScreen.app = MORANGE.instance;
        // Read after setFullScreenMode so the stored size includes the area that full-screen mode
        // frees.
        updateSize(getWidth(), getHeight());
        MORANGE.instance.display.setCurrent(this);
    }

    private static void updateSize(int w, int h) {
        AlertScreen.screenWidth = w;
        AlertScreen.screenHeight = h;
    }

    protected final void sizeChanged(int w, int h) {
        updateSize(w, h);
        // Repaints so the current screen is laid out again at the new size.
        AlertScreen.refresh();
    }

    /** Called by AlertScreen.setCurrent: closes the soft-key menu and brings the canvas to the front. */
    final void screenChanged() {
        Popups.menu.closeMenu();
        // setCurrent is called only when another Displayable is showing, which avoids a redundant
        // switch.
        if (MORANGE.instance.display.getCurrent() != this) {
            MORANGE.instance.display.setCurrent(this);
        }
    }

    public final int gameAction(int keyCode) {
        try {
            // Key code 0 maps to no game action without asking the platform. An invalid code makes
            // getGameAction throw, which also yields 0.
            return keyCode == 0 ? 0 : getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    private String keyName(int keyCode) {
        try {
            // Returns null instead of throwing when the platform rejects the code, so the Layout
            // soft-key tests receive a null name.
            return getKeyName(keyCode);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- commands ----

    private static boolean isBack(Command c) {
        int t = c.getCommandType();
        return t == Command.BACK || t == Command.CANCEL || t == Command.EXIT || t == Command.STOP;
    }

    /** The command of the right soft key: the first BACK, CANCEL, EXIT or STOP one. */
    private static Command backCommand(Vector cmds) {
        // Commands are checked in getCommands order and the earliest match wins. With none, the
        // result is null and the right soft key stays blank.
        for (int i = 0; i < cmds.size(); i++) {
            if (isBack((Command) cmds.elementAt(i))) {
                return (Command) cmds.elementAt(i);
            }
        }
        return null;
    }

    /** The commands of the left soft key. */
    private static Vector menuCommands(Vector cmds) {
        // Only that single back command is excluded, so further BACK-type commands still appear in
        // the left menu. Example: [OK, BACK, EXIT] gives back = BACK and menu [OK, EXIT].
        Command back = backCommand(cmds);
        Vector v = new Vector();
        for (int i = 0; i < cmds.size(); i++) {
            if (cmds.elementAt(i) != back) {
                v.addElement(cmds.elementAt(i));
            }
        }
        return v;
    }

    private void leftSoftKey(AlertScreen s) {
        Vector cmds = menuCommands(s.getCommands());
        // A single command fires directly, unless it is a non-empty MenuCommand, which still opens
        // the popup. An empty list does nothing.
        if (cmds.size() == 1 && !(cmds.elementAt(0) instanceof MenuCommand && !((MenuCommand) cmds.elementAt(0)).isEmpty())) {
            s.commandAction((Command) cmds.elementAt(0), this);
        } else if (!cmds.isEmpty()) {
            Popups.menu.show(null, cmds, s, null, 0);
        }
    }

    private void rightSoftKey(AlertScreen s) {
        Command back = backCommand(s.getCommands());
        if (back != null) {
            s.commandAction(back, this);
        }
    }

    // ---- painting ----

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // Resyncs the shared size whenever it differs from the canvas, which covers size changes
        // not reported through sizeChanged.
        if (w != AlertScreen.screenWidth || h != AlertScreen.screenHeight) {
            updateSize(w, h);
        }
        AlertScreen s = AlertScreen.current;
        g.setClip(0, 0, w, h);
        // With no current screen, the canvas is cleared to white and nothing else is drawn.
        g.setColor(s == null ? 0xffffff : s.getBackgroundColor());
        g.fillRect(0, 0, w, h);
        if (s == null) {
            return;
        }
        int bar = s.getFooterHeight();
        // The screen is clipped above the footer so it cannot paint over the soft-key bar. A
        // footer height of 0 gives it the whole canvas.
        g.setClip(0, 0, w, h - bar);
        try {
            s.paint(g);
        } catch (Throwable t) {
            // A failure inside the screen's paint is logged and swallowed so that the bar and
            // overlays are still drawn.
            MORANGE.log("paint: " + t);
        }
        // Undoes any translation the screen left behind so the overlays draw in canvas
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, w, h);
        if (bar > 0) {
            paintBar(g, s, w, h, bar);
        }
        AlertBar.getInstance().paintAlert(g);
        Popups.menu.draw(g);
        if (s.progress != null) {
            // Progress overlays get the height above the bar, leaving the bar labels visible.
            s.progress.paint(g, w, h - bar);
        }
        if (s.alert instanceof ProgressView) {
            ((ProgressView) s.alert).paint(g, w, h - bar);
        }
        Popups.dialog.draw(g);
        g.setClip(0, 0, w, h);
        MessageBar.getInstance().paint(g);
    }

    private void paintBar(Graphics g, AlertScreen s, int w, int h, int bar) {
        int bg = Theme.barBackground;
        int fg = Theme.barForeground;
        // An ItemForm can override the bar colours. A negative value keeps the theme colour.
        if (s instanceof ItemForm) {
            if (((ItemForm) s).menuBackground >= 0) {
                bg = ((ItemForm) s).menuBackground;
            }
            if (((ItemForm) s).menuForeground >= 0) {
                fg = ((ItemForm) s).menuForeground;
            }
        }
        String left = null;
        String right = null;
        // Label priority: a ProgressView alert's label on the left, else a running progress label
        // on the right, else Select with Cancel or Back while a dialog or menu is open, else the
        // screen's own commands.
        if (s.alert instanceof ProgressView) {
            left = ((ProgressView) s.alert).getLabel();
        } else if (s.progress != null) {
            right = s.progress.getLabel();
        } else if (Popups.dialog.isOpen() || Popups.menu.isOpen()) {
            left = Strings.get("Select");
            right = Strings.get(Popups.dialog.isOpen() ? "Cancel" : "Back");
        } else {
            Vector cmds = s.getCommands();
            Command back = backCommand(cmds);
            Vector menu = menuCommands(cmds);
            // One menu command shows its own label, and several show "Menu". Example: [OK, EXIT,
            // BACK] shows Menu on the left and BACK's label on the right.
            if (menu.size() == 1) {
                left = ((Command) menu.elementAt(0)).getLabel();
            } else if (menu.size() > 1) {
                left = Strings.get("Menu");
            }
            if (back != null) {
                right = back.getLabel();
            }
        }
        int top = h - bar;
        g.setColor(bg);
        g.fillRect(0, top, w, bar);
        Font f = Icons.menuFont;
        g.setFont(f);
        // Centres the text vertically. Example: a bar 30 high and a font 18 high put the text 6
        // pixels below the bar top.
        int ty = top + (bar - f.getHeight()) / 2;
        int half = w / 2;
        if (left != null) {
            int lw = f.stringWidth(left);
            // The label is highlighted while its soft key is held or a pointer is down in that
            // half of the bar. Release resets the pointer to -1, which ends the highlight.
            if (Layout.isLeftSoftKey(AlertScreen.lastKey, AlertScreen.lastKeyName) || (AlertScreen.pointerY >= top && AlertScreen.pointerX >= 0 && AlertScreen.pointerX < half)) {
                g.setColor(Theme.highlightColor);
                g.fillRect(2, top + 1, lw + 4, bar - 2);
            }
            g.setColor(fg);
            g.drawString(left, 4, ty, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            int rw = f.stringWidth(right);
            if (Layout.isRightSoftKey(AlertScreen.lastKey, AlertScreen.lastKeyName) || (AlertScreen.pointerY >= top && AlertScreen.pointerX >= half)) {
                g.setColor(Theme.highlightColor);
                // The right highlight starts at w - rw - 6 with width rw + 4, so it ends 2 pixels
                // from the right edge.
                g.fillRect(w - rw - 6, top + 1, rw + 4, bar - 2);
            }
            g.setColor(fg);
            g.drawString(right, w - 4, ty, Graphics.TOP | Graphics.RIGHT);
        }
        // The middle shows the screen status, else the clock text when the clock setting is on. An
        // active LoadingIndicator replaces either.
        String mid = s.status != null ? s.status : UserSettings.clockOn ? MORANGE.instance.clockText : null;
        if (LoadingIndicator.isActive()) {
            LoadingIndicator.paint(g, w, h);
        } else if (mid != null && mid.length() > 0) {
            g.setColor(fg);
            g.drawString(mid, half, ty, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---- keys ----

    protected final void keyPressed(int keyCode) {
        // Stored before dispatch so that the bar painted by the following refresh shows which soft
        // key is held.
        AlertScreen.lastKey = keyCode;
        AlertScreen.lastKeyName = keyName(keyCode);
        try {
            dispatchKey(keyCode, gameAction(keyCode), AlertScreen.lastKeyName);
        } catch (Throwable t) {
            // Failures are logged so that the refresh below still runs.
            MORANGE.log("key: " + t);
        }
        AlertScreen.refresh();
    }

    private void dispatchKey(int keyCode, int ga, String name) {
        if (MessageBar.getInstance().handleInput(keyCode, ga, name)) {
            return;
        }
        AlertScreen s = AlertScreen.current;
        if (s == null) {
            return;
        }
        boolean left = Layout.isLeftSoftKey(keyCode, name);
        boolean right = Layout.isRightSoftKey(keyCode, name);
        // While a ProgressView alert is up, only the soft keys and FIRE reach it, and every other
        // key is swallowed.
        if (s.alert instanceof ProgressView) {
            if (left || right || ga == FIRE) {
                ((ProgressView) s.alert).activate();
            }
            return;
        }
        // A running progress takes only the right soft key. Every other key is swallowed.
        if (s.progress != null) {
            if (right) {
                s.progress.activate();
            }
            return;
        }
        if (Popups.dialog.isOpen()) {
            Popups.dialog.dispatchKey(keyCode, ga, name);
            return;
        }
        if (Popups.menu.isOpen()) {
            Popups.menu.dispatchKey(keyCode, ga, name);
            return;
        }
        // The alert bar sees a key only when no dialog or menu is open.
        if (AlertBar.getInstance().handleKeyPress(keyCode)) {
            return;
        }
        if (left) {
            leftSoftKey(s);
        } else if (right) {
            rightSoftKey(s);
        } else {
            s.handleKey(keyCode);
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Soft keys do not repeat, so holding one fires its command once. Other keys repeat as new
        // presses.
        if (!Layout.isLeftSoftKey(keyCode, keyName(keyCode)) && !Layout.isRightSoftKey(keyCode, keyName(keyCode))) {
            keyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        // Clearing the held key lets the next paint drop the soft-key highlight.
        AlertScreen.lastKey = 0;
        AlertScreen.lastKeyName = null;
        AlertScreen.refresh();
    }

    // ---- pointer ----

    protected final void pointerPressed(int x, int y) {
        AlertScreen.pointerX = x;
        AlertScreen.pointerY = y;
        AlertScreen.touchScreen = true;
        // Reset on every press and set only when the press reaches the screen.
        this.pointerToScreen = false;
        try {
            dispatchPointer(x, y);
        } catch (Throwable t) {
            MORANGE.log("pointer: " + t);
        }
        AlertScreen.refresh();
    }

    private void dispatchPointer(int x, int y) {
        if (MessageBar.getInstance().pointerPressed(x, y)) {
            return;
        }
        AlertScreen s = AlertScreen.current;
        if (s == null) {
            return;
        }
        int h = getHeight();
        int bar = s.getFooterHeight();
        // The bar height comes from the current screen, so a screen with no footer has no tappable
        // bar.
        boolean inBar = y >= h - bar;
        boolean leftHalf = x < getWidth() / 2;
        if (s.alert instanceof ProgressView) {
            ((ProgressView) s.alert).activate();
            return;
        }
        if (s.progress != null) {
            if (inBar && !leftHalf) {
                s.progress.activate();
            }
            return;
        }
        if (Popups.dialog.isOpen()) {
            if (inBar) {
                // In the bar, the left half selects the active entry and the right half closes,
                // matching the Select and Cancel or Back labels.
                if (leftHalf) {
                    Popups.dialog.active().select();
                } else {
                    Popups.dialog.closeMenu();
                }
            } else {
                Popups.dialog.pointerPressed(x, y);
            }
            return;
        }
        if (Popups.menu.isOpen()) {
            if (inBar) {
                if (leftHalf) {
                    Popups.menu.active().select();
                } else {
                    Popups.menu.active().closeMenu();
                }
            } else {
                Popups.menu.pointerPressed(x, y);
            }
            return;
        }
        // Bar taps act as soft keys before the alert bar is asked.
        if (inBar) {
            if (leftHalf) {
                leftSoftKey(s);
            } else {
                rightSoftKey(s);
            }
            return;
        }
        if (AlertBar.getInstance().handlePointerPress(x, y)) {
            return;
        }
        this.pointerToScreen = true;
        s.pointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        if (this.pointerToScreen && AlertScreen.current != null) {
            AlertScreen.current.pointerDragged(x, y);
            AlertScreen.refresh();
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Reset to -1 so paintBar stops highlighting a soft key after release.
        AlertScreen.pointerX = AlertScreen.pointerY = -1;
        if (this.pointerToScreen && AlertScreen.current != null) {
            this.pointerToScreen = false;
            AlertScreen.current.pointerReleased(x, y);
        }
        AlertScreen.refresh();
    }
}
