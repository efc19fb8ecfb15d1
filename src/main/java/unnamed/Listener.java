/*
 * Receives an event together with its source and an untyped payload.
 */
package unnamed;

public interface Listener {
	public void onEvent(EventSource source, Object payload);
}
