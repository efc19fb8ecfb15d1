/*
 * Keeps a shared set of loading listeners. While any listener is registered, one Timer runs every
 * 300 ms: it advances a frame counter, calls each listener's onTick and repaints the current
 * screen. paint shows the frame as one lit dot out of five. The first register starts the timer,
 * and an unregister that empties the set cancels it.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The fallback loading ticker: while a listener is registered it ticks it and animates dots in the soft-key bar. */
public final class LoadingIndicator {
    private static final Vector listeners = new Vector();
    private static Timer timer;
    private static int frame;

    public static synchronized void register(LoadingListener l) {
        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public final void run() {
                    tick();
                }
            }, 0, 300);
        }
    }

    public static synchronized void unregister(LoadingListener l) {
        listeners.removeElement(l);
        if (listeners.isEmpty() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static boolean isActive() {
        return !listeners.isEmpty();
    }

    private static void tick() {
        frame++;
        Vector v;
        // onTick runs on a copy taken under the lock, so listeners can register or unregister
        // meanwhile without blocking the tick.
        synchronized (LoadingIndicator.class) {
            v = new Vector();
            for (int i = 0; i < listeners.size(); i++) {
                v.addElement(listeners.elementAt(i));
            }
        }
        for (int i = 0; i < v.size(); i++) {
            ((LoadingListener) v.elementAt(i)).onTick();
        }
        AlertScreen.refresh();
    }

    /** Five dots in the middle of the soft-key bar, one of them lit. */
    public static void paint(Graphics g, int w, int h) {
        int bar = Layout.getBarGap();
        int y = h - bar / 2 - 2;
        // Dots are 4 px wide and 8 px apart; with w = 240 they start at x 100 and end at 136.
        int x = w / 2 - 20;
        for (int i = 0; i < 5; i++) {
            g.setColor(i == frame % 5 ? Theme.barForeground : Theme.barShadowColor);
            g.fillRect(x + i * 8, y, 4, 4);
        }
    }
}
