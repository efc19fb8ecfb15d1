/*
 * File operations a host provides for a FileCallback; saveFile and openForResume answer
 * through a two-slot result array instead of a return value.
 */
package unnamed;

public interface ListHost
{
  public void saveFile(FileCallback callback, String fileName, int fileSize, Object[] result);

  public void pickFile(FileCallback callback, String[] filters, int filterMode);

  public void pickFilePath(FileCallback callback, String[] filters, int filterMode);

  public void upload(FileCallback callback, String filePath, int offset, String key);

  public void openForResume(String path, Object[] result);
}
