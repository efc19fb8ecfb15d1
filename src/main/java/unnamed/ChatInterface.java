package unnamed;

import javax.microedition.lcdui.Image;

/** Service "ChatInterface": what community traffic does to an open chat. */
public interface ChatInterface {
    void showAvatar(Session session, Image avatar);

    void setIcon(Session session, Image ownIcon);

    void appendText(Session session, String text);

    void appendImage(Session session, Image image, byte[] data, boolean fromPeer);

    void setTyping(Session session, byte status);

    void onPeerLeft(Session session);
}
