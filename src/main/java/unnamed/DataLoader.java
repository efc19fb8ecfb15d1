/*
 * Parses a page's image bundle in the constructor into a flat list of resolved url and bytes
 * pairs; run then stores each pair in DiskCache and hands the whole list to the form.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** Unpacks a page's image bundle (block url, longBlock blob, ... to the end) and gives the images to the page. */
public final class DataLoader implements Runnable {
    private BrowserForm form;
    /**
     * Each even index holds a url String, and the next index holds its byte[].
     */
    private Vector images = new Vector();

    public DataLoader(BrowserForm form, InputStream in) throws IOException {
        this.form = form;
        while (in.available() > 0) {
            // The url length is a u16; the blob after it has an i32 length.
            int len = in.read() << 8 | in.read();
            byte[] urlBytes = new byte[len];
            Dialogs.readFully(in, urlBytes);
            byte[] blob = Dialogs.readBytes(in);
            String url = form.resolveUrl(StringUtil.fromBytes(urlBytes));
            this.images.addElement(url);
            this.images.addElement(blob);
        }
    }

    public final void run() {
        for (int i = 0; i < this.images.size(); i += 2) {
            DiskCache.put((String) this.images.elementAt(i), (byte[]) this.images.elementAt(i + 1));
        }
        this.form.applyImages(this.images);
    }
}
