package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class AlertScreen extends ScreenBase implements CommandListener, CommandTarget {
    public static AlertScreen current;
    public static ScreenCanvas canvas;
    public static MORANGE app = MORANGE.instance;

    public static int screenWidth, screenHeight;
    public static Font font = Font.getDefaultFont();
    public static int lineHeight = font.getHeight();

    public static int lastKey;
    public static String lastKeyName;
    public static int pointerX = -1, pointerY = -1;
    public static boolean touchScreen;

    public Object alert;
    public boolean cancelled;
    public ProgressView progress;
    public String status;

    private CommandListener listener;
    AlertScreen previous;
    private Object next;

    public abstract void paint(Graphics g);

    // ---- screen switching ----

    public static void setCurrent(AlertScreen s) {
        if (s == null) {
            return;
        }
        AlertScreen old = current;
        if (old != s && old != null && old.previous != s) {
            s.previous = old;
        }
        current = s;
        MORANGE.screen = s;
        if (canvas != null) {
            canvas.screenChanged();
        }
        if (old != null && old != s) {
            old.onHide();
        }
        s.onShow();
        refresh();
    }

    public final void show() {
        setCurrent(this);
    }

    /** Leaves this screen for the next one set by setNext, else the one it was opened from. */
    public void close() {
        onClose();
    }

    public void onClose() {
        Object target = this.next != null ? this.next : this.previous;
        this.next = null;
        if (current == this && target instanceof AlertScreen && target != this) {
            setCurrent((AlertScreen) target);
        }
    }

    /** The user asked to leave (Back); by default the screen closes. */
    public void onDismiss() {
        close();
    }

    /** Shows this screen; when it closes, next (an AlertScreen, or null for the previous one) follows. */
    public void setNext(Object next) {
        this.next = next;
        show();
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public static boolean isReady() {
        return canvas != null && canvas.isShown();
    }

    public boolean isVisible() {
        return this == current && isReady();
    }

    public static boolean isForeground() {
        return current != null && current.isVisible();
    }

    // ---- repaint ----

    public static void refresh() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    // ---- size ----

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScrollbarWidth() {
        return 4;
    }

    /** Height of the soft-key bar the canvas paints at the bottom. */
    public int getFooterHeight() {
        return Layout.getBarGap();
    }

    public int getBackgroundColor() {
        return 0xffffff;
    }

    // ---- input ----

    public boolean handleKey(int keyCode) {
        return false;
    }

    public int keyAction(int keyCode) {
        return canvas == null ? 0 : canvas.gameAction(keyCode);
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    // ---- commands ----

    public Vector getCommands() {
        Vector v = new Vector();
        addCommands(v);
        return v;
    }

    public void addCommands(Vector v) {
    }

    /** Adds cmd once, before the first command of a higher priority. */
    public final void addCommand(Vector v, Command cmd) {
        if (cmd == null || v.contains(cmd)) {
            return;
        }
        int i = 0;
        while (i < v.size() && ((Command) v.elementAt(i)).getPriority() <= cmd.getPriority()) {
            i++;
        }
        v.insertElementAt(cmd, i);
    }

    public boolean handleCommand(Command cmd) {
        return false;
    }

    public void commandAction(Command cmd, Displayable d) {
        if (!handleCommand(cmd) && this.listener != null && this.listener != this) {
            this.listener.commandAction(cmd, d);
        }
    }

    public final void setListener(CommandListener l) {
        this.listener = l;
    }

    public final CommandListener getCommandListener() {
        return this.listener;
    }

    // ---- message and progress boxes ----

    public void showMessage(String text, int type) {
        this.progress = null;
        this.alert = new ProgressView(this, null, text, false);
        refresh();
    }

    /** Opens the progress box (title may hold several lines) with a Cancel command (MenuCommand code 4). */
    public final void setMessage(String title, Object text, Object unused) {
        this.cancelled = false;
        this.progress = new ProgressView(this, title, text == null ? null : text.toString(), true);
        refresh();
    }

    public final void showProgress(String text) {
        setMessage(text, null, null);
    }

    /** Hides the progress box and the status line setStatus may have left instead. */
    public final void hideProgress() {
        this.progress = null;
        this.status = null;
        refresh();
    }

    public final void updateMessage(String text) {
        ProgressView p = this.progress;
        if (p != null) {
            p.setText(text);
        }
        refresh();
    }

    /** Updates the progress box text, or else the status line shown in the soft-key bar. */
    public void setStatus(String text) {
        if (this.progress != null) {
            updateMessage(text);
        } else {
            this.status = text;
            refresh();
        }
    }

    public void openUrl(String url) {
        MORANGE.openUrl(url, this);
    }
}
