/*
 * File operations a host provides for a FileCallback; requestFile and lookupTransfer answer
 * through a two-slot result array instead of a return value.
 */
package unnamed;

public interface ListHost
{
  public void requestFile(FileCallback callback, String file, int size, Object[] result);

  public void offerFiles(FileCallback callback, String[] files, int flag);

  public void removeFiles(FileCallback callback, String[] files, int flag);

  public void notifyTransfer(FileCallback callback, String command, int flag, String parameter);

  public void lookupTransfer(String file, Object[] result);
}
