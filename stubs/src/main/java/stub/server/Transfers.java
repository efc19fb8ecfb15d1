/*
 * Stand-in for the server's file transfer relay (not the real service), service 0x15, bodies in
 * Body's codec. Between two logged-in users: offer 1 [I to, S info, S file, I size, D thumb] ->
 * 51 [I from, S fromName, S T, S file, I size, D thumb] to the recipient, or 52 [I to, S info, S T,
 * B 4] back when the recipient is offline; answer 2 [S T, B r] -> 52 [I to, S info, S T, B r] to
 * the sender; push 3 [I to, S T, I size, I offset, D bytes] and pull 4 [I from, S T, I offset,
 * I max] as byte ranges of transfer T: a push is acknowledged (3 [B 1]) once the receiver has
 * pulled past it, and a pull is answered (4 [B 1, S T, I offset, D bytes]) once pushed bytes cover
 * its offset (status 2 cancelled, 4 unknown transfer, with no bytes); cancel 5 [S T] -> 55 [S T]
 * to the other side. A transfer is done once its last byte is pulled. When either side's session
 * ends during a transfer, the transfer waits (a push meanwhile gets 3 [B 0]): once both users
 * are logged in again the sender gets 53 [I to, S toName, S info, S T, I offset] and the receiver
 * 54 [I from, S fromName, S T, S file, I size]. A user's id is idOf(name).
 */
package stub.server;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Transfers implements Handler {
    public static final int SERVICE = 0x15;

    private final Hub hub;
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();

    static final class Transfer {
        String name, from, to, info, file;
        int size;
        boolean accepted, broken;
        /** The pushed bytes not yet pulled: [base, base + buf.length). */
        byte[] buf;
        int base;
        Session pushSession, pullSession;
        String pushId, pullId;
        int pullOffset, pullMax;
        /** What the receiver has: the offset of its last pull. */
        int confirmed;
    }

    public Transfers(Hub hub) {
        this.hub = hub;
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                resumeBroken();
            }
        }, "transfers");
        t.setDaemon(true);
        t.start();
    }

    /** The id a user has in transfers (and the profile id the app sends for that user). */
    public static int idOf(String user) {
        return (user.hashCode() & 0x7fffffff) | 1;
    }

    private String userOf(int id) {
        for (Session s : hub.sessions) {
            if (s.user != null && idOf(s.user) == id) {
                return s.user;
            }
        }
        return null;
    }

    private boolean online(String user) {
        for (Session s : hub.sessions) {
            if (user.equals(s.user)) {
                return true;
            }
        }
        return false;
    }

    public void handle(Session s, String id, byte[] body) throws IOException {
        if (s.user == null) {
            return;
        }
        Body b = Body.read(body);
        Transfer t;
        switch (b.type) {
            case 1: {
                t = new Transfer();
                t.name = "T" + Long.toString(System.currentTimeMillis(), 36) + "-" + seq.incrementAndGet();
                t.from = s.user;
                t.to = userOf((Integer) b.values.get(0));
                t.info = b.string(1);
                t.file = b.string(2);
                t.size = (Integer) b.values.get(3);
                byte[] thumb = (byte[]) b.values.get(4);
                if (t.to == null || hub.push(t.to, SERVICE, Body.write(51, idOf(t.from), t.from, t.name, t.file, t.size, thumb)) == 0) {
                    s.send(SERVICE, "", Body.write(52, b.values.get(0), t.info, t.name, (byte) 4));
                    System.out.println("transfer offer to offline user " + b.values.get(0));
                    return;
                }
                transfers.put(t.name, t);
                System.out.println("transfer " + t.name + ": " + t.from + " offers " + t.file + " (" + t.size + " bytes) to " + t.to);
                return;
            }
            case 2: {
                t = transfers.get(b.string(0));
                if (t == null || !s.user.equals(t.to)) {
                    return;
                }
                byte result = (Byte) b.values.get(1);
                t.accepted = result == 1;
                if (!t.accepted) {
                    transfers.remove(t.name);
                }
                hub.push(t.from, SERVICE, Body.write(52, idOf(t.to), t.info, t.name, result));
                System.out.println("transfer " + t.name + ": " + (t.accepted ? "accepted" : "answered " + result));
                return;
            }
            case 3: {
                t = transfers.get(b.string(1));
                if (t == null || !s.user.equals(t.from)) {
                    s.send(SERVICE, id, Body.write(3, (byte) 4));
                    return;
                }
                synchronized (t) {
                    if (t.broken) { // a side left: the sender stops and is offered a resume later
                        s.send(SERVICE, id, Body.write(3, (byte) 0));
                        return;
                    }
                    t.base = (Integer) b.values.get(3);
                    t.buf = (byte[]) b.values.get(4);
                    t.pushSession = s;
                    t.pushId = id;
                    serve(t);
                }
                return;
            }
            case 4: {
                t = transfers.get(b.string(1));
                if (t == null || !s.user.equals(t.to)) {
                    s.send(SERVICE, id, Body.write(4, (byte) 4, b.string(1), b.values.get(2), new byte[0]));
                    return;
                }
                synchronized (t) {
                    t.pullSession = s;
                    t.pullId = id;
                    t.pullOffset = t.confirmed = (Integer) b.values.get(2);
                    t.pullMax = (Integer) b.values.get(3);
                    serve(t);
                }
                return;
            }
            case 5: {
                t = transfers.remove(b.string(0));
                if (t == null || !s.user.equals(t.from) && !s.user.equals(t.to)) {
                    return;
                }
                synchronized (t) {
                    if (t.pullSession != null) {
                        t.pullSession.send(SERVICE, t.pullId, Body.write(4, (byte) 2, t.name, t.pullOffset, new byte[0]));
                    }
                    if (t.pushSession != null) {
                        t.pushSession.send(SERVICE, t.pushId, Body.write(3, (byte) 0));
                    }
                }
                hub.push(s.user.equals(t.from) ? t.to : t.from, SERVICE, Body.write(55, t.name));
                System.out.println("transfer " + t.name + ": cancelled by " + s.user);
                return;
            }
            default:
                System.out.println("transfers: unknown code " + b.type);
        }
    }

    /** Answers the parked pull from the pushed bytes, and acknowledges the push once they are all pulled. */
    private void serve(Transfer t) {
        if (t.pushSession != null && t.buf.length == 0) {
            ack(t, 1);
            return;
        }
        if (t.pullSession == null || t.pushSession == null) {
            return;
        }
        int end = t.base + t.buf.length;
        if (t.pullOffset >= end) {
            ack(t, 1);
        } else if (t.pullOffset < t.base) {
            t.pullSession.send(SERVICE, t.pullId, Body.write(4, (byte) 4, t.name, t.pullOffset, new byte[0]));
            t.pullSession = null;
        } else {
            int n = Math.min(t.pullMax, end - t.pullOffset);
            int from = t.pullOffset - t.base;
            t.pullSession.send(SERVICE, t.pullId, Body.write(4, (byte) 1, t.name, t.pullOffset, Arrays.copyOfRange(t.buf, from, from + n)));
            t.pullSession = null;
            if (t.pullOffset + n >= end) {
                ack(t, 1);
            }
            if (t.pullOffset + n >= t.size) { // the receiver has it all: nothing to resume
                transfers.remove(t.name);
            }
        }
    }

    private void ack(Transfer t, int status) {
        t.pushSession.send(SERVICE, t.pushId, Body.write(3, (byte) status));
        t.pushSession = null;
        t.buf = null;
    }

    public void closed(Session s) {
        for (Transfer t : transfers.values()) {
            synchronized (t) {
                if (!t.accepted) {
                    continue;
                }
                if (t.pushSession == s) {
                    t.pushSession = null;
                    t.buf = null;
                }
                if (t.pullSession == s) {
                    t.pullSession = null;
                }
                if (s.user != null && (s.user.equals(t.from) || s.user.equals(t.to))) {
                    t.broken = true;
                    if (t.pushSession != null) {
                        // the receiver is gone: the sender stops and is offered a resume later
                        ack(t, 0);
                    }
                    System.out.println("transfer " + t.name + ": broken off at " + t.confirmed + " of " + t.size + " (" + s.user + " left)");
                }
            }
        }
    }

    private void resumeBroken() {
        for (Transfer t : transfers.values()) {
            synchronized (t) {
                if (!t.broken || !online(t.from) || !online(t.to)) {
                    continue;
                }
                t.broken = false;
                hub.push(t.from, SERVICE, Body.write(53, idOf(t.to), t.to, t.info, t.name, t.confirmed));
                hub.push(t.to, SERVICE, Body.write(54, idOf(t.from), t.from, t.name, t.file, t.size));
                System.out.println("transfer " + t.name + ": resume offered from " + t.confirmed);
            }
        }
    }
}
