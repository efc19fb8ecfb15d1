/*
 * Draws the startup screen: an optional splash image, the centered logo, up to four about lines
 * taken from app properties, a status line at the bottom and a scrolling loading strip. setLoading
 * turns the strip on by loading its image and scheduling an animation task; if that fails, it
 * registers with LoadingIndicator instead, and onTick repaints. Once the current screen is ready
 * and this one is hidden, a repeating timer task frees the splash image. The screen also handles
 * native: links by opening the rest of the URL.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
    extends AlertScreen
    implements CommandListener, StatusView, UrlHandler, LoadingListener
{
    /**
     * Set by the constructor, so getInstance returns the most recently built screen.
     */
    public static SplashScreen instance;

    private Command backCommand;
    private String statusText;
    /**
     * Static and shared by all instances; it is non-null only while the strip animation runs.
     */
    private static Image loadingImage;
    private LoadingAnimation loadingTask;
    private Image splashImage;
    /**
     * Horizontal shift of the loading strip, advanced on every paint.
     */
    private int scrollOffset = 0;
    private static String[] aboutLines = new String[]{"",
            ""
            ,"",
            ""
    };

    static {
        // Fills entry i from the app properties About0 to About3 when set and keeps the initial
        // entry otherwise; MORANGE.instance must exist at class load.
        for (int i = 0; i < aboutLines.length; i++) {
            String line = null;
            if (!TextUtil.isEmpty(
                    line = MORANGE.instance.getAppProperty("About" + i))
                    )
            {
                aboutLines[i] = line;
            }
        }
    }
    /**
     * Shares the static array rather than copying it.
     */
    private String[] lines = aboutLines;

    public SplashScreen() {
        super();
        instance = this;

        this.backCommand = new MenuCommand("Back", Command.BACK, 1);
        setListener(this);
        // Registered so that links with the native scheme are routed to handleNative.
        ItemForm.registerHandler("native", this);

        try {
            // A missing or unreadable splash image leaves the field null, and paint skips it.
            this.splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {}
    }

    public static synchronized SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    public final boolean isActive() {
        return isVisible();
    }

    public final void setStatus(String status) {
        this.statusText = status;
        refresh();
    }

    public final void onShow() {
        super.onShow();

        if (this.splashImage != null) {
            // drops the splash image once it is no longer shown
            TimerTask t = new TimerTask() {
                public final void run() {
                    // Checks once a second; when the current screen is ready and this one is
                    // hidden, it stops the task and releases the image.
                    if (AlertScreen.current.isReady()) {
                        if (!SplashScreen.this.isVisible()) {
                            cancel();
                            SplashScreen.this.splashImage = null;
                            System.gc();
                        }
                    }
                }
            };
            MORANGE.instance.timer.schedule(t, 0, 1000);
        }
    }

    public final boolean handleKey(int key) {
        return false;
    }

    /**
     * true stops the animation and frees the strip image; false starts the animation.
     */
    public final synchronized void setLoading(boolean finished) {
        if (finished) {
            if (this.loadingTask != null) {
                try { this.loadingTask.cancel(); } catch (Exception e) {}
                this.loadingTask = null;
            }
            loadingImage = null;
            this.scrollOffset = 0;
            LoadingIndicator.unregister(this);
        }
        else {
            try {
                this.scrollOffset = 0;
                loadingImage = Image.createImage("/misc/loading.png");
                this.loadingTask = new LoadingAnimation();
                MORANGE.instance.timer.schedule(this.loadingTask, 0, 180);
            } catch (Exception e) {
                // If loading the image or scheduling the task fails, registers with
                // LoadingIndicator instead.
                LoadingIndicator.register(this);
            }
        }
    }

    public final boolean isSkippable() {
        return true;
    }

    public final String getExitLabel() {
        return Localizer.get("Exit");
    }

    public final boolean exitApp() {
        MORANGE.instance.destroyApp(true);
        return true;
    }

    public final void paint(Graphics g) {
        int w = g.getClipWidth();
        int h = g.getClipHeight();

        if (this.splashImage != null) {
            g.drawImage(this.splashImage, (w - this.splashImage.getWidth()) / 2, 0, 0);
        }

        Image iconImage = getLogo();
        int rowHeight = lineHeight;
        // Centers the logo together with four text rows below it unless the layout is compact. For
        // example, height 320, a logo 60 high and rows of 20 give y = (320 - 60 - 80) / 2 = 90.
        int iconY = (h - iconImage.getHeight() - (MORANGE.instance.compactLayout ? 0 : rowHeight * 4)) / 2;

        g.drawImage(iconImage, (w - iconImage.getWidth()) / 2, iconY, Graphics.TOP | Graphics.LEFT);

        g.setColor(Theme.splashTextColor);
        g.setFont(font);
        // About lines start half a row below the logo.
        int ly = iconY + iconImage.getHeight() + rowHeight / 2;
        if(this.lines != null) {
            for(int j=0; j<this.lines.length; j++) {
                String line = TextUtil.format(this.lines[j]);
                int lx = (w - font.stringWidth(line)) / 2;
                g.drawString(line, lx, ly, Graphics.TOP | Graphics.LEFT);
                ly += rowHeight;
            }
        }

        String text;
        if (!TextUtil.isEmpty((text = this.statusText))) {
            int tx = (w - font.stringWidth(text)) / 2;
            int ty = h - rowHeight;

            g.setColor(0xcccccc);
            g.drawString(text, tx, ty, 0);
        }

        Image loadingImage = SplashScreen.loadingImage;
        if (loadingImage != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // Each paint moves the strip by one thirteenth of the image width.
            int step = loadingImage.getWidth() / 13;

            int stripLeft = (screenWidth - loadingImage.getWidth()) / 2 + 2;
            int stripTop = iconY + iconImage.getHeight() + rowHeight;

            // Clips to the strip and draws the image twice, one copy a full width to the left, so
            // the shifted strip wraps around without a gap; the previous clip is restored
            // afterwards.
            g.setClip(stripLeft, stripTop, Math.min(clipWidth, loadingImage.getWidth()), loadingImage.getHeight());
            g.drawImage(loadingImage, stripLeft - loadingImage.getWidth() + this.scrollOffset, stripTop, 0);
            g.drawImage(loadingImage, stripLeft + this.scrollOffset, stripTop, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);

            // With a 130-pixel image the offset runs 0, 10, ..., 120 and back to 0, so the
            // animation speed follows the repaint rate.
            this.scrollOffset = (this.scrollOffset + step) % loadingImage.getWidth();
        }
    }

    public final Vector getCommands() {
        Vector cmds = new Vector();
        addCommand(cmds, this.backCommand);
        return cmds;
    }

    public final void commandAction(Command cmd, Displayable target) {
        if (cmd == this.backCommand) {
            onDismiss();
        }
    }

    public final void requestLoad() {
        MORANGE.instance.connection.send(null,
            ServerConnection.ACCOUNT,
            0,
            new RequestBuilder().build((byte)3, null),
            null
        );
    }

    public final void onHide() {}

    public final void onSelect(String url) {}

    public final void onTick() { refresh(); }

    private static Image getLogo() {
        Image logo = Icons.get(Icons.LOGO);
        // Falls back to a blank 1x1 image so paint always has a logo to measure and draw.
        return logo != null ? logo : Image.createImage(1, 1);
    }

    /**
     * Returns true for every native: link, even when opening fails, because the error is only
     * logged.
     */
    public final boolean handleNative(String cmd) {
        if (!TextUtil.startsWith(cmd, "native:")) {
            return false;
        }

        try {
            openUrl(cmd.substring("native:".length()));
        } catch (Exception e) {
            MORANGE.log(new StringBuffer().append("CM.OU: ").append(cmd).append(" ").append(e).toString());
        }

        return true;
    }

    public final int getBackgroundColor() {
        // A negative theme color means unset and selects white.
        return (Theme.splashBackgroundColor >= 0) ? Theme.splashBackgroundColor : 0xffffff;
    }

    public final String getSeparator() {
        return " ";
    }

    public final boolean isNativeEnabled() {
        return true;
    }
}
