package unnamed;

import java.util.Vector;

/** Gets the answer to a RequestQueue request: [status, url, Image]. */
public interface ResponseHandler {
    void onIconLoaded(Vector result);
}
