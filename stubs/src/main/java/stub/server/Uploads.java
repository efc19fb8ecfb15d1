/*
 * Stand-in for the server's upload store (not the real service): on service 18, 7 [S name, D bytes]
 * keeps the bytes under the user, the name the app gave and an extension from the bytes' own header,
 * and answers 7 [S address] under the request's id; the address is served by a small HTTP server of
 * its own (GET /pictures/USER-NAME.ext). Other types go to the account service.
 */
package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Uploads implements Handler {
    private final Handler accounts;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private HttpServer http;

    Uploads(Handler accounts) {
        this.accounts = accounts;
    }

    public byte[] get(String name) {
        return files.get(name);
    }

    private synchronized int port() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(0), 0);
            http.createContext("/pictures/", x -> {
                String path = x.getRequestURI().getPath();
                byte[] b = files.get(path.substring(path.lastIndexOf('/') + 1));
                x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
                try (OutputStream o = x.getResponseBody()) {
                    if (b != null) {
                        o.write(b);
                    }
                }
            });
            http.start();
        }
        return http.getAddress().getPort();
    }

    public void handle(Session s, String id, byte[] body) throws IOException {
        Body b = Body.read(body);
        if (b.type != 7 || s.user == null) {
            accounts.handle(s, id, body);
            return;
        }
        byte[] data = (byte[]) b.values.get(1);
        String given = String.valueOf(b.values.get(0)).replaceAll("[^A-Za-z0-9_-]", "");
        String name = s.user + "-" + (given.isEmpty() ? String.valueOf(seq.incrementAndGet()) : given) + "." + extension(data);
        files.put(name, data);
        String url = "http://localhost:" + port() + "/pictures/" + name;
        System.out.println("upload " + s.user + " " + name + " (" + data.length + " bytes)");
        s.send(AccountService.SERVICE, id, Body.write(7, url));
    }

    private static String extension(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "jpg";
        }
        return b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "png" : "bin";
    }

    public void closed(Session s) {
        accounts.closed(s);
    }
}
