package unnamed;

import javax.microedition.lcdui.Image;

/** Takes a picture chosen or taken by the user: its encoded bytes and the decoded image. */
public interface PictureReceiver {
    void sendPicture(byte[] data, Image image);
}
