/*
 * File operations a host provides for a FileCallback; requestFile and lookupTransfer answer
 * through a two-slot result array instead of a return value.
 */
package unnamed;

public interface ListHost
{
  public void requestFile(FileCallback callback, String fileName, int fileSize, Object[] result);

  public void offerFiles(FileCallback callback, String[] filters, int filterMode);

  public void removeFiles(FileCallback callback, String[] filters, int filterMode);

  public void notifyTransfer(FileCallback callback, String filePath, int offset, String key);

  public void lookupTransfer(String path, Object[] result);
}
