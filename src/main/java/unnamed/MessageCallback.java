/*
 * A single action hook; MessageItem's execute, for one, opens the item's link.
 */
package unnamed;

public interface MessageCallback {
    void execute();
}
