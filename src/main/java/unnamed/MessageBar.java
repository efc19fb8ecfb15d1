/*
 * Shows a modal message panel with an optional title and a body word-wrapped to the screen width,
 * above a two-button bar at the bottom of the screen. show stores the text and callback and wraps
 * the body; paint draws a shade, the bar and the panel. The left soft key or button runs the
 * callback, and the right one only hides the panel. Button rectangles are recorded during paint
 * and hit-tested later by pointerPressed, so taps match only after a paint has run. show and hide
 * change the text under the lines lock, and paint reads it under the same lock.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBar {
    /**
     * Set by the private constructor, which only getInstance calls, so at most one bar is created.
     */
    private static MessageBar instance;

    private Font font = Icons.textFont;
    private int lineHeight = this.font.getHeight();

    private String title;
    private String body;
    private MessageCallback callback;
    /**
     * Checked first by paint, pointerPressed and handleInput; while false, all three return false
     * and leave drawing and input to the caller.
     */
    private boolean visible = false;

    /**
     * Hit rectangle of the left Show button, recomputed on every paint.
     */
    private int leftX;
    private int leftWidth;
    private int leftY;
    private int leftHeight;

    /**
     * Hit rectangle of the right Close button, recomputed on every paint; its height covers the
     * whole bar.
     */
    private int rightX;
    private int rightWidth;
    private int rightY;
    private int rightHeight;

    private Vector lines = new Vector();

    private MessageBar() {
        instance = this;
    }

    public static synchronized MessageBar getInstance() {
        if (instance == null) {
            instance = new MessageBar();
        }
        return instance;
    }

    private Vector wrap(String s, Vector output, Font f) {
        output.removeAllElements();

        // The wrap width is the screen width minus 8, matching the 4-pixel left inset used when
        // drawing.
        TextWrapper.getInstance().wrap(s, output, f, 0, AlertScreen.screenWidth - 8, -1, -1, -1);
        // a leading empty line is not shown
        if (!this.lines.isEmpty() && this.lines.firstElement() == TextLine.EMPTY) {
            this.lines.removeElementAt(0);
        }
        return output;
    }

    public final void show(String title, String body, MessageCallback callback) {
        // Requests are dropped silently while a blocker is set or messages are disabled; nothing
        // is queued.
        if (MORANGE.blocker != null) {
            return;
        }
        if (!MORANGE.messagesEnabled) {
            return;
        }
        synchronized(this.lines) {
            this.title = title;
            this.body = body;
            this.callback = callback;
            wrap(body, this.lines, this.font);
        }
        this.visible = true;
        AlertScreen.refresh();
    }

    private void hide() {
        synchronized(this.lines) {
            this.body = null;
            this.callback = null;
            this.lines.removeAllElements();
        }
        this.visible = false;
        AlertScreen.refresh();
    }

    private void dismiss() {
        // Reads the callback once, so the null check and the call use the same reference; with no
        // callback, Show only hides the panel.
        MessageCallback cmd = this.callback;
        if (cmd != null) {
            // Dismisses the current form before running the callback, and the panel is hidden
            // after the callback returns.
            ItemForm.dismissCurrent();
            cmd.execute();
        }
        hide();
    }

    private static int getBarHeight() {
        // Menu font height plus a 2-pixel margin above and below.
        return Icons.menuFontHeight + 4;
    }

    private void drawBar(Graphics g) {
        int barHeight = getBarHeight();
        int top = g.getClipHeight() - barHeight;
        
        g.setFont(Icons.menuFont);

        int background = Theme.barBackground;
        int foreground = Theme.barForeground;
        AlertScreen current = AlertScreen.current;
        // An ItemForm can override the bar colors; negative values keep the theme color.
        if (current instanceof ItemForm) {
            if (((ItemForm)current).menuBackground >= 0) {
                background = ((ItemForm)current).menuBackground;
            }
            if (((ItemForm)current).menuForeground >= 0) {
                foreground = ((ItemForm)current).menuForeground;
            }
        }

        g.setColor(background);
        g.fillRect(0, top, g.getClipWidth(), barHeight);

        String showLabel = Localizer.get("Show");
        int showWidth = Icons.menuFont.stringWidth(showLabel);

        this.leftX = 0;
        this.leftY = top + 2;
        this.leftWidth = showWidth + 8;
        this.leftHeight = Icons.menuFontHeight;

        // Highlights the button when the last key was the left soft key or the last pointer
        // position is inside it.
        if (Layout.isLeftSoftKey(AlertScreen.lastKey, AlertScreen.lastKeyName) || Dialogs.contains(AlertScreen.pointerX, AlertScreen.pointerY, this.leftX, this.leftY, this.leftWidth, this.leftHeight)) {
            CardImageCache.drawShadowCached(g, this.leftX + 4, this.leftY, showWidth, this.leftHeight, Theme.highlightColor, Theme.highlightBorderColor, false);
        }

        Dialogs.drawText(g, showLabel, this.leftX + 4, top + Icons.fontBaseY + 2, Theme.barShadowColor, foreground);

        String closeLabel = Localizer.get("Close");
        int closeWidth = Icons.menuFont.stringWidth(closeLabel);

        // Places Close against the right edge, leaving room for the scrollbar and border. With
        // clip width 240, a label 30 wide, scrollbar 4 and border length 2, this gives x 195 and
        // width 38, and the label is drawn at 203.
        this.rightX = g.getClipWidth() - 1 - 8 - closeWidth - AlertScreen.getScrollbarWidth() - Theme.borderPattern.length;
        this.rightY = top;
        this.rightWidth = closeWidth + 8;
        this.rightHeight = Icons.menuFontHeight + 4;

        if (Layout.isRightSoftKey(AlertScreen.lastKey, AlertScreen.lastKeyName) || Dialogs.contains(AlertScreen.pointerX, AlertScreen.pointerY, this.rightX, this.rightY, this.rightWidth, this.rightHeight)) {
            CardImageCache.drawShadowCached(g, this.rightX + this.rightWidth - closeWidth, this.rightY, closeWidth, this.rightHeight, Theme.highlightColor, Theme.highlightBorderColor, false);
        }

        Dialogs.drawText(g, closeLabel, this.rightX + this.rightWidth - closeWidth, top + Icons.fontBaseY + 2, Theme.barShadowColor, foreground);
    }

    public final boolean paint(Graphics g) {
        if (!this.visible) {
            return false;
        }

        int barHeight = getBarHeight();
        int width = g.getClipWidth();

        int titleHeight = TextUtil.isEmpty(this.title) ? 0 : Icons.titleFont.getHeight();
        int barHeightTotal = titleHeight + this.lineHeight * this.lines.size();

        // The panel sits directly above the bar: with clip height 320, bar 18, title 16 and three
        // lines of 15, it starts at 320 - 18 - 61 = 241.
        int barTop = g.getClipHeight() - barHeight - barHeightTotal;

        // Tiles the shade image once per pixel row at x 0, down the full screen height, behind the
        // panel.
        for(int y=0; y<AlertScreen.screenHeight; y++) {
            g.drawImage(Icons.shadeImage, 0, y, 0);
        }

        drawBar(g);
        CardImageCache.drawShadow(g, 0, barTop, width, barHeightTotal, Theme.messageBackground);

        g.setColor(0x888888);
        g.drawLine(0, barTop - 1, 0 + width, barTop - 1);
        g.drawLine(0, barTop + barHeightTotal, 0 + width, barTop + barHeightTotal);

        synchronized(this.lines) {
            g.setColor(Theme.messageTextColor);

            String title = this.title;
            int y = barTop;

            if (!TextUtil.isEmpty(title)) {
                g.setFont(Icons.titleFont);
                TextUtil.drawClipped(title, 0, title.length(), width - 8, g, 4, y + Icons.fontBaseY, FormItem.ellipsis);
                y += Icons.titleFont.getHeight();
            }

            String body = this.body;
            g.setFont(this.font);
            for (int i = 0; i < this.lines.size(); ++i) {
                TextLine line = (TextLine)this.lines.elementAt(i);
                // Each wrapped line is a range into body, so body and lines must come from the
                // same show call; the lock keeps them paired.
                g.drawSubstring(body, line.start, line.length(), 4, y + Icons.fontBaseY, 0);
                y += this.font.getHeight();
            }
        }

        return true;
    }

    public final boolean pointerPressed(int x, int y) {
        if (!this.visible) {
            return false;
        }
        if (Dialogs.contains(x, y, this.leftX, this.leftY, this.leftWidth, this.leftHeight)) {
            dismiss();
        } else if (Dialogs.contains(x, y, this.rightX, this.rightY, this.rightWidth, this.rightHeight)) {
            hide();
        }
        // Any tap is consumed while visible, even one outside both buttons, which keeps the panel
        // modal.
        return true;
    }

    public final boolean handleInput(int keyCode, int gameAction, String keyName) {
        if (!this.visible) {
            return false;
        }
        if (Layout.isLeftSoftKey(keyCode, keyName)) {
            dismiss();
        } else if (Layout.isRightSoftKey(keyCode, keyName)) {
            hide();
        }
        // Likewise, every key is consumed while visible; only the two soft keys act.
        return true;
    }
}
