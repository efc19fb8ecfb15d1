/*
 * Plain holder for a transfer's descriptive texts, its type and an opaque payload; the copy
 * constructor copies every field reference and leaves the defaults when given null.
 */
package unnamed;

public final class TransferInfo
{
  public byte type = 1;

  public String summary;
  public String url;
  public String title;
  public String label;
  public String note;

  public Object payload;

  public TransferInfo()
  {
  }

  public TransferInfo(TransferInfo info)
  {
    if (info != null)
    {
      title = info.title;
      url = info.url;
      type = info.type;
      label = info.label;

      summary = info.summary;
      note = info.note;

      payload = info.payload;
    }
  }
}
