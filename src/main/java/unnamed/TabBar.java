/*
 * Draws a row of tab headers and lays out and paints the selected tab's page items beneath them,
 * inside this item's block. Tabs come from the page stream through readField. select and activate
 * change the selected index, load the tab's page through its Navigator on first view, and force a
 * new layout. The index is clamped wherever it is used, so a stored index past the last tab picks
 * the last tab.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A row of tabs on a page, with the selected tab's page drawn under it. Page tags: 1 selected index; 2 a tab,
 * repeatable: block title, block url, block icon URL. Selecting the bar (FIRE) moves to the next tab; a tap
 * picks the tab under it.
 */
public class TabBar extends FormItem {
    public Vector tabs = new Vector();
    public int selectedIndex;
    private int headerHeight;

    public TabBar(ItemForm form, InputStream in) throws IOException {
        super(form, 2);
        Dialogs.readFields(in, this);
    }

    public void readField(byte tag, byte[] data) throws IOException {
        if (tag == 1) {
            this.selectedIndex = Dialogs.toInt(data);
        } else if (tag == 2 && data != null) {
            InputStream in = new ByteArrayInputStream(data);
            // The three block strings are read in order: title, page URL, icon URL.
            this.tabs.addElement(new Tab(Dialogs.readBlockString(in), Dialogs.readBlockString(in), Dialogs.readBlockString(in)));
        } else {
            super.readField(tag, data);
        }
    }

    public final Tab getSelected() {
        // Clamped to the last tab because the index from tag 1 is not checked against the tab
        // count.
        return this.tabs.isEmpty() ? null : (Tab) this.tabs.elementAt(Math.min(this.selectedIndex, this.tabs.size() - 1));
    }

    /** Selects tab i (clamped to the tabs there are), loads it when it is new and marks it seen. */
    public final void select(int i) {
        if (this.tabs.isEmpty()) {
            return;
        }
        this.selectedIndex = Math.max(0, Math.min(i, this.tabs.size() - 1));
        getSelected().open();
        ItemForm.invalidateLayout();
    }

    /** Keeps the tabs (their navigators, pages and states) of the bar this one replaces, matched by URL. */
    public final void copyFrom(TabBar old) {
        for (int i = 0; i < this.tabs.size(); i++) {
            Tab t = (Tab) this.tabs.elementAt(i);
            // All old tabs are scanned, so when several share a URL the last one wins; two null
            // URLs also match.
            for (int j = 0; j < old.tabs.size(); j++) {
                Tab o = (Tab) old.tabs.elementAt(j);
                if (StringUtil.equals(t.url, o.url, false)) {
                    t.navigator = o.navigator;
                    t.state = o.state;
                    t.icon = o.icon;
                }
            }
        }
    }

    public boolean isSelectable() {
        // A bar with a single tab has nothing to switch to, so it is not selectable.
        return this.tabs.size() > 1;
    }

    public void activate() {
        int n = this.tabs.size();
        if (n == 0) {
            return;
        }
        // FIRE moves to the next tab and wraps, so index 2 of 3 goes to 0.
        int i = (this.selectedIndex + 1) % n;
        if (AlertScreen.pointerY >= 0 && AlertScreen.touchScreen && this.width > 0) {
            // A tap picks the tab by horizontal position. With a width of 120, three tabs and the
            // pointer 85 pixels into the bar, 85 * 3 / 120 = 2, the third tab.
            i = Math.max(0, Math.min(n - 1, (AlertScreen.pointerX - this.x) * n / this.width));
        }
        select(i);
        getSelected().setState((byte) 0);
        // Saves the index after select has clamped it.
        Prefs.set("HLFI", String.valueOf(this.selectedIndex));
    }

    private Vector content() {
        Tab t = getSelected();
        return t == null ? null : ((ItemForm) t.navigator.page).items;
    }

    public void layout(Font f, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
        startBlock(x, y, lineX, lineY, maxWidth);
        // The header is the menu font height plus 6 pixels, which leaves room for the 3-pixel top
        // inset used when painting.
        this.headerHeight = Icons.menuFont.getHeight() + 6;
        int bottom = this.y + this.headerHeight;
        Vector c = content();
        if (c != null) {
            // The selected tab's items flow directly below the header.
            bottom = layoutChildren(c, f, this.x, bottom, maxWidth, true);
        }
        endBlock(bottom - this.y + 2, lineX, out);
    }

    public void paint(Graphics g, int x, int y, int width, int offsetY, boolean focused) {
        int n = this.tabs.size();
        int top = y + offsetY;
        if (n > 0) {
            // Each header gets width / n pixels. The leftover pixels on the right stay unpainted,
            // and w - 1 leaves a one-pixel gap between tabs.
            int w = this.width / n;
            g.setFont(Icons.menuFont);
            for (int i = 0; i < n; i++) {
                Tab t = (Tab) this.tabs.elementAt(i);
                boolean sel = i == this.selectedIndex;
                g.setColor(sel ? (focused ? Colors.BOX_FILL : Theme.barBackground) : Colors.BOX_BG);
                g.fillRect(x + this.x + i * w, top, w - 1, this.headerHeight);
                g.setColor(sel ? Theme.barForeground : Colors.TEXT);
                // A tab with something new is marked with a trailing star.
                String s = StringUtil.nullToEmpty(t.title) + (t.state != 0 ? " *" : "");
                g.drawString(s, x + this.x + i * w + w / 2, top + 3, Graphics.TOP | Graphics.HCENTER);
            }
        }
        Vector c = content();
        if (c != null) {
            paintChildren(c, AlertScreen.font, g, x, y, width, offsetY, true);
        }
    }
}
