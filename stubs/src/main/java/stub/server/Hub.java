/*
 * Stand-in for the server's connection hub (not the real service): accepts sockets, one Session each,
 * dispatches each frame to the Handler registered for its service, and pushes frames to logged-in
 * users by name. Frame format: see unnamed.ServerConnection.
 */
package stub.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Hub {
    public final Accounts accounts;
    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    private final ServerSocket server;
    Web web;
    /** The page side (stub.server.Pages). */
    public Pages pages;

    Hub(int port, Accounts accounts) throws IOException {
        this.accounts = accounts;
        this.server = new ServerSocket(port);
    }

    public int port() {
        return server.getLocalPort();
    }

    public int httpPort() {
        return web.port();
    }

    public void register(int service, Handler h) {
        handlers.put(service, h);
    }

    void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Session session = new Session(this, s);
                    sessions.add(session);
                    new Thread(session::run, "session-" + s.getPort()).start();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "hub");
        t.setDaemon(true);
        t.start();
    }

    void dispatch(Session s, int service, String id, byte[] body) throws IOException {
        Handler h = handlers.get(service);
        if (h == null) {
            System.out.println("no handler for service " + service + " (" + s.user + ")");
        } else {
            h.handle(s, id, body);
        }
    }

    void ended(Session s) {
        if (!sessions.remove(s)) {
            return;
        }
        for (Handler h : handlers.values()) {
            h.closed(s);
        }
    }

    /** Sends a push (empty id) to every session of the user; answers how many got it. */
    public int push(String user, int service, byte[] body) {
        int n = 0;
        for (Session s : sessions) {
            if (user.equals(s.user) && s.send(service, "", body)) {
                n++;
            }
        }
        return n;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        for (Session s : sessions) {
            s.close();
        }
        web.stop();
    }
}
