package unnamed;

/** Sends a local file to the server under a key; blocks until the server answers. */
public interface Uploader {
    boolean send(String path, String key);
}
