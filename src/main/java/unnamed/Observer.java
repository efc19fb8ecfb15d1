/*
 * Callbacks for updates keyed by project id, and for confirmation answers.
 */
package unnamed;

public interface Observer {
    void onUpdate(String projectId, String reason, int action, boolean override);

    boolean onConfirm(boolean proceed);
}
