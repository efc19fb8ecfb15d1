package unnamed;

/** Lets the user pick a picture from the phone's files; the bytes go to the receiver's onDataReceived. */
public final class PictureChooser {
    public static boolean isAvailable() {
        return FileSupport.isSupported();
    }

    public static void choose(PictureReceiver receiver) {
        ListHost files = FileSupport.loadFileImpl(true);
        if (files != null && receiver instanceof FileCallback) {
            files.pickFile((FileCallback) receiver, null, 1);
        }
    }
}
