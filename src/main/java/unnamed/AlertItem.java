package unnamed;

import javax.microedition.lcdui.Image;

public interface AlertItem {
    /** Acts on the alert, opening what it points to. */
    void dismiss();

    String getText();

    Image getImage();
}
