package unnamed;

/** A parameter type of NullCallbacks only. */
public interface Node {
}
