package unnamed;

/** A screen or item that takes text typed by the user. */
public interface TextReceiver {
}
