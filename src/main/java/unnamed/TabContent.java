package unnamed;

import javax.microedition.lcdui.Image;

/** An open page as the TabManager lists it. */
public interface TabContent {
    Image getIcon();

    void onStart();

    void onStop();

    String getTitle();

    Image getImage();
}
