/*
 * Stand-in for the server's web side (not the real service): POST /register5 creates an account (a=gen:
 * generated name and password; a=web with e and w: the chosen ones) and answers the lines r=, e=, p=
 * (CRLF); GET /regweb answers the sign-up page whose form posts to /register5.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Web {
    private final HttpServer http;

    Web(Hub hub, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/register5", x -> {
            Map<String, String> form = form(read(x.getRequestBody()));
            String[] acc;
            if ("web".equals(form.get("a"))) {
                acc = new String[] {form.get("e"), form.get("w")};
                if (!hub.accounts.create(acc[0], acc[1])) {
                    answer(x, 200, "text/plain", "r=1\r\nm=Username taken or empty.\r\n");
                    return;
                }
            } else {
                acc = hub.accounts.generate();
            }
            System.out.println("registered " + acc[0]);
            answer(x, 200, "text/plain", "r=0\r\ne=" + acc[0] + "\r\np=" + acc[1] + "\r\n");
        });
        http.createContext("/regweb", x -> answer(x, 200, "text/html; charset=UTF-8",
                "<html><head><title>Sign up</title></head><body><h1>Sign up</h1>"
                        + "<form method=\"post\" action=\"/register5\"><input type=\"hidden\" name=\"a\" value=\"web\">"
                        + "<p>Username <input name=\"e\"></p><p>Password <input name=\"w\" type=\"password\"></p>"
                        + "<p><input type=\"submit\" value=\"Create account\"></p></form></body></html>"));
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    static void answer(HttpExchange x, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }
}
