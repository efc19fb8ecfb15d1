package unnamed;

import java.util.Vector;

/** Fetches the images a page still misses from the server, keeping each blob in the DiskCache. */
public final class ImageFetcher {
    private String page;

    private ImageFetcher(String page) {
        this.page = page;
    }

    public static ImageFetcher forPage(String page) {
        return new ImageFetcher(page);
    }

    /**
     * Fetches each URL of urls (Strings or ImageRequests); for each one that came, appends url and its blob to
     * out and removes it from urls.
     */
    public final void fetch(Vector urls, Vector out) {
        for (int i = 0; i < urls.size();) {
            Object o = urls.elementAt(i);
            ImageRequest r = o instanceof ImageRequest ? (ImageRequest) o : new ImageRequest((String) o, 0, 0);
            byte[] blob = RequestQueue.getInstance().requestImage(this.page, r);
            if (blob == null || blob.length <= 4) {
                i++;
                continue;
            }
            DiskCache.put(r.url, blob);
            out.addElement(r.url);
            out.addElement(blob);
            urls.removeElementAt(i);
        }
    }
}
