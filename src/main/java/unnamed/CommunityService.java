/*
 * Service "CommunityInterface": what a chat with a community peer sends (text, picture, typing,
 * ping, end of chat), and the profile actions of its chat menu (send a file, users, room actions).
 */
package unnamed;

public interface CommunityService extends Service {
  public void onData(Object peer, byte[] data);

  public void onDone(Object peer);

  public void onByte(Object peer, byte action);

  public void onStatus(Object peer, String message);

  public void onFinish(Object peer);

  public void openProfile(Object profile);

  public void showPeerList(Object profile);

  public void runAction(Object profile, String tag);
}
