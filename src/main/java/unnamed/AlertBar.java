/*
 * Shows a one-line blinking alert strip at the top of the screen, backed by the bar's list of
 * alert entries. addAlert sets a short-lived active alert and a labelled temporary copy, schedules
 * a repeating timer task that clears them one after the other, and wakes the poll thread. Unless
 * the alert is transient, addAlert also re-adds it as a list entry. While the bar is visible and
 * has something to show, the poll thread repaints every 50 ms and advances the shared blink
 * counter that paintAlert uses to pick the strip colour. getCurrentAlert decides what is drawn,
 * and a tap on the strip or the # key dismisses it.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlertBar extends Bar {

    /**
     * Assigned by the constructor itself, so getInstance can ignore the result of new.
     */
    private static AlertBar instance;
    /**
     * Also the monitor on which addAlert's notifyAll wakes the waiting repaint loop.
     */
    private Thread pollThread;
    private Font font = Icons.smallFont;
    private int fontHeight;
    private String alertText;
    /**
     * The last alert passed to addAlert, shown with its own text until the first timer run clears
     * it.
     */
    private AlertItem activeAlert;
    /**
     * Wrapper around the last added alert that carries addAlert's label and is cleared by the
     * second timer run.
     */
    private AlertItem tempAlert;
    /**
     * The newest scheduled timer task; older tasks compare themselves with this field and do
     * nothing once replaced.
     */
    private TimerTask blinkTask;
    /**
     * Entry count last reported to ItemForm; getAlertCount returns it.
     */
    private int alertState;
    /**
     * Static and shared: only the poll thread increments it, and paintAlert uses it modulo the
     * palette length as the colour index.
     */
    private static int blinkCounter;
    /**
     * Shown when two or more entries exist and no active or temporary alert is set; its text is
     * alertText, so it counts all entries.
     */
    private AlertItem combinedAlert;

    private AlertBar() {
        super(Strings.get("Alerts"), 1);
        blinkCounter = 0;
        fontHeight = font.getHeight();
        combinedAlert = new AlertItem() {

            private final AlertBar owner;

            {
                owner = AlertBar.this;
            }

            public final void dismiss() {
                owner.onDismissAll();
            }

            public final String getText() {
                return AlertBar.getAlertText(owner);
            }

            public final Image getImage() {
                return Icons.get(Icons.ALERT);
            }
        };

        // Set before the poll thread starts, so the thread's first hasAlert call runs against a
        // registered instance.
        AlertBar.instance = this;
        super.headerText = null;
        super.footer = null;
        super.header = null;
        super.autoHide = false;
        pollThread = new Thread() {

            private final AlertBar owner;

            {
                owner = AlertBar.this;
            }

            public final void run() {

                // Loops for the life of the program; the thread never ends.
                do {

                    synchronized (AlertBar.getPollThread(owner)) {

                        try {
                            // an alert added before this wait has already notified: no wait for it
                            if (owner.isHidden() || !owner.hasAlert()) {
                                AlertBar.getPollThread(owner).wait();
                            }
                        }
                        catch (Exception _ex) {
                        }
                    }

                    // Repaint repeatedly while an alert is shown, advancing the blink colour
                    while (!owner.isHidden() && owner.hasAlert()) {

                        // Each pass repaints, sleeps 50 ms and steps the colour, so the strip
                        // changes colour at most about 20 times a second.
                        AlertBar.refresh();

                        try {
                            Thread.sleep(50L);
                        }
                        catch (Exception _ex) {
                        }

                        AlertBar.nextBlinkTick();
                    }
                } while (true);
            }
        };

        pollThread.start();
    }

    /**
     * Synchronized so that concurrent first calls cannot construct two bars and two poll threads.
     */
    public synchronized static AlertBar getInstance() {

        if (instance == null) {
            new AlertBar();
        }
        return instance;
    }

    /**
     * Recomputes the combined text from the entry count: with 3 entries "%N% alert" becomes "3
     * alert", and the result goes through StringUtil.plural with 3. With no entries the text is
     * null.
     */
    private void updateAlertText() {

        int alertCount;

        if ((alertCount = items.size()) == 0) {
            alertText = null;

        } else {
            String s = Strings.get("%N% alert");
            s = StringUtil.replace(s, "%N%", String.valueOf(alertCount));
            alertText = StringUtil.plural(s, alertCount);
        }
    }

    /**
     * ItemForm is refreshed only when the count actually changes.
     */
    private void setAlertState(int state) {

        if (state != alertState) {
            alertState = state;
            ItemForm.refresh();
        }
    }

    /**
     * Clearing both transient alerts makes getCurrentAlert fall back to the list entries; the
     * pending timer task is cancelled as well.
     */
    private void resetAlerts() {

        tempAlert = null;
        activeAlert = null;
        AlertBar.refresh();

        if (blinkTask != null) {
            blinkTask.cancel();
        }
    }

    /**
     * Matches entries by reference and removes the first match only. The count is set to 0 only
     * when this call empties a non-empty list, and resetAlerts runs even if no entry matched.
     */
    public final void removeAlert(AlertItem alertItem) {

        boolean wasEmpty = items.isEmpty();

        synchronized (items) {

            for (int i = 0; i < items.size(); i++) {

                AlertEntry entry = (AlertEntry) items.elementAt(i);

                if (entry.alert == alertItem) {
                    super.removeItem(entry);
                    updateAlertText();
                    break;
                }
            }
        }

        if (!wasEmpty && items.isEmpty()) {

            setAlertState(0);
        }

        resetAlerts();
    }

    private void cancelBlinkTask() {

        if (blinkTask != null) {
            blinkTask.cancel();
        }
    }

    /**
     * When alerts are muted, a non-transient alert returns here untouched; a transient one is
     * still shown but is never stored as an entry.
     */
    public final void addAlert(final AlertItem alertItem, final String label, boolean transientOnly) {

        if (MORANGE.instance.alertsMuted && !transientOnly) {
            return;

        }

        activeAlert = alertItem;

        // Shows the given label instead of the alert's own text, while dismissal and the icon
        // still come from the source alert.
        tempAlert = new AlertItem() {

            private final AlertItem source;
            private final String text;

            {
                source = alertItem;
                text = label;
            }

            public final void dismiss() {
                source.dismiss();
            }

            public final String getText() {
                return text;
            }

            public final Image getImage() {
                return source.getImage();
            }
        };

        AlertBar.refresh();

        cancelBlinkTask();

        // First run clears the active alert, the next one the temporary alert
        TimerTask task = new TimerTask() {

            public int ticks;
            private final AlertBar owner;

            {
                owner = AlertBar.this;
                ticks = 0;
            }

            public final void run() {

                // a replaced task does nothing (MicroEmulator's timer runs a periodic task on after cancel())
                if (owner.blinkTask != this) {
                    return;
                }

                if (this.ticks++ == 0) {
                    AlertBar.setActiveAlert(owner, null);

                } else {
                    AlertBar.setTempAlert(owner, null);
                }

                AlertBar.refresh();

                if (AlertBar.getActiveAlert(owner) == null
                        && AlertBar.getTempAlert(owner) == null) {
                    cancel();
                }
            }
        };

        // First run after 4 s clears activeAlert, the second at 8 s clears tempAlert; both are
        // then null, so the task cancels itself.
        MORANGE.instance.timer.schedule(task, 4000L, 4000L);
        blinkTask = task;

        // Wakes the poll thread if it is waiting, so blinking starts at once.
        synchronized (pollThread) {
            pollThread.notifyAll();
        }

        if (!transientOnly) {

            // Remove existing alert from the bar
            this.setRepaintEnabled(false);

            // Removing any existing entry for the same alert object before adding keeps at most
            // one entry per alert.
            synchronized (items) {
                for (int position = 0; position < items.size(); position++) {
                    AlertEntry entry = (AlertEntry) items.elementAt(position);
                    if (entry.alert == alertItem) {
                        items.removeElementAt(position);
                        break;
                    }
                }
                addItem(new AlertEntry(this, alertItem));
                invalidateLayout();
            }

            // Repainting is off while the list changes and the scroll position is reset to its
            // base.
            this.scrollY = this.baseY;
            this.setRepaintEnabled(true);

            updateAlertText();
            // alertState now holds the entry count, which getAlertCount reports.
            setAlertState(items.size());
            AlertBar.refresh();
        }
    }

    /**
     * The entry is taken out of the bar and the form refreshed before the alert's own dismiss
     * runs.
     */
    public final void onItemSelected(FormItem item) {

        if (!(item instanceof AlertEntry)) {
            return;

        }
        AlertEntry alertEntry = (AlertEntry) item;
        AlertItem alertItem;

        if ((alertItem = alertEntry.alert) != null) {
            removeAlert(alertItem);
            ItemForm.refresh();
            alertItem.dismiss();
        }
    }

    /**
     * Returns 0 whenever the bar is hidden or the application is not visible, whatever the stored
     * count.
     */
    public final int getAlertCount() {

        if (this.isHidden() || !MORANGE.isVisible()) {
            return 0;
        }
        return alertState;
    }

    public final boolean hasAlert() {

        return getCurrentAlert() != null;
    }

    /**
     * Fills the strip, one font line tall and the full screen width, in the current blink colour,
     * then draws icon and text. With mirroring, x starts at the right edge and moves left: for
     * width 240 and a 16 px icon, x = 236, the icon is drawn at 220, x becomes 218, and the text
     * is drawn so it ends at 218.
     */
    public final void paintAlert(Graphics g) {

        if (this.isHidden() || !hasAlert() || !MORANGE.isVisible()) {
            return;

        }
        int width = AlertScreen.screenWidth;
        int x = 4;

        if (FormItem.mirrored) {
            x = width - 4;
        }

        g.setColor(Palette.blinkColors[blinkCounter % Palette.blinkColors.length]);
        g.fillRect(0, 0, width, fontHeight);
        AlertItem alertItem = getCurrentAlert();

        if (alertItem != null) {

            String s = alertItem.getText();
            Image icon;

            if ((icon = alertItem.getImage()) != null) {

                if (FormItem.mirrored) {
                    x -= icon.getWidth();
                }

                g.drawImage(icon, x, 0, 0);

                if (FormItem.mirrored) {
                    x -= 2;

                } else {
                    x += icon.getWidth() + 2;
                }
            }

            if (!StringUtil.isEmpty(s)) {

                g.setColor(0xffffff);
                g.setFont(font);
                // The "[#]" hint appears only when a list entry or the combined item is shown on a
                // non-touch device, where # dismisses through handleKeyPress.
                if (activeAlert == null && tempAlert == null && !AlertScreen.touchScreen) {

                    String keySymbol = FormItem.mirrored ? " [#]" : "[#] ";
                    int symbolWidth = font.stringWidth(keySymbol);
                    if (FormItem.mirrored) {
                        x -= symbolWidth;
                    }
                    g.drawString(keySymbol, x, 0, 0);
                    if (!FormItem.mirrored) {
                        x += symbolWidth;
                    }
                }
                if (FormItem.mirrored) {
                    x -= font.stringWidth(s);
                }
                g.drawString(s, x, 0, 0);
            }
        }
    }

    /**
     * Priority: active alert, then temporary alert, then the only entry, then the combined item
     * for two or more; null when there are no entries.
     */
    private AlertItem getCurrentAlert() {

        if (activeAlert != null) {
            return activeAlert;
        }

        if (tempAlert != null) {
            return tempAlert;
        }

        synchronized (items) {

            if (items.isEmpty()) {
                return null;

            }
            if (items.size() == 1) {
                return ((AlertEntry) items.lastElement()).alert;
            }
        }
        return combinedAlert;
    }

    /**
     * Dismisses whatever is shown and clears the transient alerts; a list entry is not removed
     * here.
     */
    private void dismissAlert() {

        AlertItem alertItem = getCurrentAlert();
        if (alertItem != null) {
            alertItem.dismiss();
        }
        resetAlerts();
    }

    /**
     * Hit-tests the same rectangle that paintAlert fills; a hit dismisses the shown alert and
     * consumes the press.
     */
    public final boolean handlePointerPress(int x, int y) {

        if (this.isHidden() || !hasAlert()) {

            return false;
        }
        if (Dialogs.contains(x, y, 0, 0, AlertScreen.screenWidth, fontHeight)) {
            dismissAlert();
            return true;
        }
        return false;
    }

    /**
     * Same hit test as handlePointerPress, without dismissing.
     */
    public final boolean isInside(int x, int y) {

        if (this.isHidden() || !hasAlert()) {
            return false;
        }
        if (Dialogs.contains(x, y, 0, 0, AlertScreen.screenWidth, fontHeight)) {
            return true;
        }
        return false;
    }

    public final boolean handleKeyPress(int keyCode) {

        if (this.isHidden() || !hasAlert()) {
            return false;
        }
        if (keyCode == Canvas.KEY_POUND) {
            dismissAlert();
            return true;
        }
        return false;
    }

    /**
     * Static accessors that give the anonymous classes above access to private state.
     */
    public static Thread getPollThread(AlertBar bar) {
        return bar.pollThread;
    }

    /**
     * Post-increment: returns the value before the step.
     */
    public static int nextBlinkTick() {
        return blinkCounter++;
    }

    public static AlertItem setActiveAlert(AlertBar bar, AlertItem alert) {
        bar.activeAlert = alert;
        return alert;
    }

    public static AlertItem setTempAlert(AlertBar bar, AlertItem alert) {
        bar.tempAlert = alert;
        return alert;
    }

    public static AlertItem getActiveAlert(AlertBar bar) {
        return bar.activeAlert;
    }

    public static AlertItem getTempAlert(AlertBar bar) {
        return bar.tempAlert;
    }

    public static String getAlertText(AlertBar bar) {
        return bar.alertText;
    }
}
