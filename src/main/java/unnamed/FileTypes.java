package unnamed;

/** The file type of the pictures the app sends. */
public final class FileTypes {
    public static String extension() {
        return "png";
    }
}
