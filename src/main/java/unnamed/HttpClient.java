package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** One HTTP exchange through MIDP's HttpConnection. */
public final class HttpClient {
    /** The path part of a request: kept when it is a full URL, else made to start with '/'. */
    public static String resolve(String path) {
        return path.indexOf("://") > 0 || path.startsWith("/") ? path : "/" + path;
    }

    /** Sends the request to url + path (or to path when it is a full URL) and answers the body's bytes. */
    public final Object request(String url, String path, String method, Hashtable headers, byte[] body, Object ctx) throws IOException {
        if (path.indexOf("://") < 0) {
            path = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + path;
        }
        HttpConnection c = (HttpConnection) Connector.open(path);
        try {
            c.setRequestMethod(method);
            if (headers != null) {
                for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                    String k = (String) e.nextElement();
                    c.setRequestProperty(k, (String) headers.get(k));
                }
            }
            if (body != null) {
                c.setRequestProperty("Content-Length", Integer.toString(body.length));
                OutputStream o = c.openOutputStream();
                o.write(body);
                o.close();
            }
            int code = c.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = c.openInputStream();
            byte[] answer = Dialogs.readAll(in);
            in.close();
            return answer;
        } finally {
            c.close();
        }
    }
}
