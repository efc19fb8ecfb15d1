package unnamed;

/** Another name of MessageCallback: execute() opens what the message is about. */
public interface NavListener extends MessageCallback {
}
