package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** Gives the Uploader, or null on a phone without the file API (JSR-75). */
public final class UploadManager {
    public static Uploader getUploader() {
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
        } catch (Throwable t) {
            return null;
        }
        return new FileUploader();
    }

    /**
     * Reads the file and posts it as a page request (POST to /upload?key=..., body "mobinary:" + file name and
     * the bytes); true when the server answered with a page.
     */
    static final class FileUploader implements Uploader {
        public final boolean send(String path, String key) {
            byte[] data;
            try {
                FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
                try {
                    if (!fc.exists() || fc.isDirectory()) {
                        return false;
                    }
                    InputStream in = fc.openInputStream();
                    data = Dialogs.readAll(in);
                    in.close();
                } finally {
                    fc.close();
                }
            } catch (Exception e) {
                return false;
            }
            Navigator nav = HomeScreen.getInstance().navigator;
            PageRequest r = nav.newRequest();
            r.submitUrl = "/upload?key=" + StringUtil.urlEncode(key);
            r.submitMethod = "POST";
            r.submitFormId = "";
            r.binaryName = StringUtil.fileName(path);
            r.binaryBody = data;
            byte[] answer = nav.send(r);
            return answer != null && answer.length > 0;
        }
    }
}
