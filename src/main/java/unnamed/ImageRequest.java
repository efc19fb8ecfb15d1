package unnamed;

import java.util.Vector;

/** An image a page still needs: its URL and the size asked for (0 = as it comes). */
public class ImageRequest {
    public String url;
    public int width, height;

    public ImageRequest(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public static boolean contains(Vector requests, String url) {
        for (int i = 0; i < requests.size(); i++) {
            Object o = requests.elementAt(i);
            if (o instanceof ImageRequest && StringUtil.equals(url, ((ImageRequest) o).url, false)) {
                return true;
            }
        }
        return false;
    }
}
