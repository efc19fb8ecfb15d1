package unnamed;

import javax.microedition.lcdui.Image;

/** A button of a page's Toolbar: a label, the URL it opens and its normal, pressed and disabled icons. */
public final class ToolbarButton {
    public String label, url;
    public String iconUrl, pressedIconUrl, disabledIconUrl;
    public Image[] icons = new Image[3];

    public ToolbarButton(String label, String url, String iconUrl, String pressedIconUrl, String disabledIconUrl) {
        this.label = label;
        this.url = url;
        this.iconUrl = iconUrl;
        this.pressedIconUrl = pressedIconUrl;
        this.disabledIconUrl = disabledIconUrl;
    }
}
