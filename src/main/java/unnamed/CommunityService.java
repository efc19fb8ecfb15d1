/*
 * Service "CommunityInterface": what a chat with a community peer sends (text, picture, typing,
 * ping, end of chat), and the profile actions of its chat menu (send a file, users, room actions).
 */
package unnamed;

public interface CommunityService extends Service {
  public void sendPicture(Object peer, byte[] data);

  public void endChat(Object peer);

  public void sendAction(Object peer, byte action);

  public void sendText(Object peer, String message);

  public void sendPing(Object peer);

  public void openProfile(Object profile);

  public void showPeerList(Object profile);

  public void runAction(Object profile, String tag);
}
