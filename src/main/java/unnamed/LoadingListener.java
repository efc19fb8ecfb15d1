/*
 * Receives one onTick call per LoadingIndicator tick while registered.
 */
package unnamed;

public interface LoadingListener {
    void onTick();
}
