package unnamed;

import javax.microedition.lcdui.Image;

/** A tab of the chats' session bar. */
public interface Navigable {
    Image getImage(boolean selected);
}
