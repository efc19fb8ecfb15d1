/*
 * Posts data to a fixed URL through a Browser and opens URLs, quick-input forms included, on a
 * background thread. Each post method first opens the browser connection if it is closed, then
 * fills a new PageRequest with the URL, POST method and an empty form id (every item submits). It
 * attaches either a raw body with a content type or an ImageItem carrying the bytes, and submits the
 * request. The data, progress, record and event callbacks do nothing here.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class HttpSender
                implements DataSender, TransferListener, PictureReceiver, CommandHandler {
  private Browser context;
  private String url;
  private PageRequest resolver;


  public HttpSender(Browser context, String url, PageRequest resolver) {
    this.context = context;
    this.url = url;
    this.resolver = resolver;
  }

  public HttpSender(Browser context, String url) {
    this(context, url, null);
  }

  private void ensureConnected() {
    if (!context.connection.isOpen()) {
      context.connection.open();
    }
  }

  public final void post(byte[] data, String postType) {
    ensureConnected();

    PageRequest r;
    (r = context.newRequest()).submitUrl = url;
    r.submitMethod = "POST";
    r.submitFormId = "";
    r.binaryName = postType;
    r.binaryBody = data;

    context.submit(r);
    return;
  }

  public final void postContacts(byte[] data) {
    ensureConnected();

    PageRequest r;
    (r = context.newRequest()).submitUrl = url;
    r.submitMethod = "POST";
    r.submitFormId = "";
    r.binaryName = "application/mocontacts";
    r.binaryBody = data;

    context.submit(r);
    return;
  }

  /**
   * Snapshots go as an ImageItem labelled "mosnapshot:" that shows the thumbnail and holds the
   * bytes in its data; the named variant appends the title and uses the default image.
   */
  public final void sendPicture(byte[] data, Image thumb) {
    ensureConnected();

    PageRequest r;
    (r = context.newRequest()).submitUrl = url;
    r.submitMethod = "POST";
    r.submitFormId = "";

    r.pendingPost = new ImageItem(r, thumb);
    r.pendingPost.setLabel("mosnapshot:");
    r.pendingPost.data = data;

    context.submit(r);
    return;
  }

  public final void postNamedSnapshot(String title, byte[] data) {
    ensureConnected();

    PageRequest r;
    (r = context.newRequest()).submitUrl = url;
    r.submitMethod = "POST";
    r.submitFormId = "";

    r.pendingPost = new ImageItem(r, Icons.EMPTY);
    r.pendingPost.setLabel("mosnapshot:" + title);
    r.pendingPost.data = data;

    context.submit(r);
    return;
  }

  public final byte[] getData(int key, int pos, Object host, int[] out) {
    return null;
  }

  public final void onProgress(String title, String msg, int progress, long totalBytes) {}

  public final byte onRecord(String title, String message, String type, int id, int slotNo, byte[] data, Object open) {
    return 0;
  }

  public final void onEvent(String event, String data, byte signal) {}

  /**
   * For a FormItem source, the text after "quickinput?" in its action is parsed as tab-separated
   * parameters; when a url parameter exists, the input is escaped and appended to the resolved
   * url, and the item's label becomes the submit label.
   */
  public final void sendText(String switchToUrl, Object source) {
    Hashtable properties;
    String quickInputUrl, submitLabel = "";

    if (source instanceof FormItem) {
      FormItem paramItem = (FormItem)source;
      properties = new Hashtable();
      StringUtil.parseParams(paramItem.getAction().substring("quickinput?".length()), properties, "\t");
      if (!StringUtil.isEmpty(quickInputUrl = (String)properties.get("url"))) {
        switchToUrl = (resolver == null ? quickInputUrl : resolver.resolveUrl(quickInputUrl)) + StringUtil.urlEncode(switchToUrl);
        submitLabel = paramItem.getLabel();
      }
    }

    (new Thread(new UrlLoader(context, switchToUrl, submitLabel))).start();
    return;
  }
}
