package unnamed;

/** Named only by NullCallbacks. */
public interface ModeListener {
    void onMode(int mode);
}
