package unnamed;

import Main.MORANGE;

/** Opens a file (its file:/// URL) with the phone's own viewer. */
public final class FileOpener {
    public static void open(String url) throws Exception {
        MORANGE.instance.platformRequest(url);
    }
}
