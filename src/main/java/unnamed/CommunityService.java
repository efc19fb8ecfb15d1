/*
 * Callbacks a service receives for peer events: connect, error, data, close, protocol request,
 * status change, and socket accept or cancel.
 */
package unnamed;

public interface CommunityService extends Service {
  public void onConnected(Object peer);

  public void onError(Object peer, String message);

  public void onData(Object peer, byte[] data);

  public void onClosed(Object peer);

  public void onRequest(Object peer, String protocol);

  public void onStatus(Object peer, byte status);

  public void onAccept(Object socket);

  public void onCancel(Object socket);

  public void onDone(Object peer);

  public void onByte(Object peer, byte action);

  public void onStatus(Object peer, String message);

  public void onFinish(Object peer);

  public void openProfile(Object profile);

  public void showPeerList(Object profile);

  public void runAction(Object profile, String tag);
}
