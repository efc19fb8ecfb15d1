/*
 * Receives a page's status text and a loading flag for display.
 */
package unnamed;

public interface StatusView {
    void setStatus(String status);

    void setLoading(boolean finished);
}
