package unnamed;

/** Named only by NullCallbacks. */
public interface Renderable {
}
