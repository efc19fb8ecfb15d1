/*
 * Stand-in for the server's IM gateway (not the real service), service IMSI (5), bodies as the
 * app's ChatPacket writes and reads them (u8 type, Record fields, i32 counts, S = i32 length + UTF-8).
 * Each user has IM accounts (MSN and Google Talk under the user's name at first; 11 adds one) with
 * a roster of friends in the group "Friends". A friend's presence shows only when both accepted each
 * other, the friend's app is logged in and the account logged in, and the status is not invisible.
 * Requests: 6 list accounts -> 6 [C*], then per logged-in account 10 [G, 1], 22 [G, n, group*],
 * 2 [C own, online friends] and 35 per open friend request; 2/5 log an account in/out -> 10 [G, 1/0];
 * 3 -> 3 [C own, all friends]; 11 add account; 12 add friend [G, S id] -> 26 [own, friend] and
 * 35 [G, C requester] to the other; 13 delete -> 13; 29/30 accept/reject [G, S id] -> 7 to both
 * (to the requester only on reject); 33 [G, S id, B 1 block/2 unblock] -> 7; 23 [G, B status] ->
 * 7 to online friends; 1 [C own, C to, S text], 21 [G, B state, n, C*], 28 [G, n, C*] relayed to
 * the peer as 1 [C from, C own, S text], 21 [G own, B state, 1, C from], 28 [G own, 1, C from]
 * (dropped when the peer blocked the sender); 18 [B network] -> 18 [B id, S name, S png].
 */
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class ImGateway implements Handler {
    public static final int SERVICE = 5;
    static final int FEATURES = 4 | 8 | 256 | 512;
    static final String GROUP = "Friends";

    static final class Friend {
        final String id;
        /** 0 asked by this side, 1 accepted, 2 asked by the other side. */
        int state;
        boolean blocked;

        Friend(String id, int state) {
            this.id = id;
            this.state = state;
        }
    }

    static final class Account {
        final String user, id;
        final int network;
        boolean online = true;
        int status = 1;
        final Map<String, Friend> roster = new LinkedHashMap<>();

        Account(String user, int network, String id) {
            this.user = user;
            this.network = network;
            this.id = id;
        }
    }

    private final Hub hub;
    private final List<Account> accounts = new CopyOnWriteArrayList<>();

    public ImGateway(Hub hub) {
        this.hub = hub;
    }

    /** The IM gateway, the community service and the picture uploads of the chat, on hub. */
    public static void install(Hub hub) {
        ImGateway im = new ImGateway(hub);
        hub.register(SERVICE, im);
        hub.register(Community.SERVICE, new Community(hub, im));
        hub.register(AccountService.SERVICE, new Uploads(new AccountService()));
    }

    synchronized List<Account> accountsOf(String user) {
        List<Account> l = new ArrayList<>();
        for (Account a : accounts) {
            if (a.user.equals(user)) {
                l.add(a);
            }
        }
        if (l.isEmpty()) {
            for (int network : new int[] {1, 2}) {
                Account a = new Account(user, network, user);
                accounts.add(a);
                l.add(a);
            }
        }
        return l;
    }

    Account find(int network, String id) {
        for (Account a : accounts) {
            if (a.network == network && a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    boolean loggedIn(String user) {
        for (Session s : hub.sessions) {
            if (user.equals(s.user) && s.attrs.containsKey("im")) {
                return true;
            }
        }
        return false;
    }

    /** Users who accepted each other on some network. */
    boolean friends(String a, String b) {
        for (Account x : accountsOf(a)) {
            for (Friend f : x.roster.values()) {
                Account y = find(x.network, f.id);
                Friend back = y == null ? null : y.roster.get(x.id);
                if (y != null && y.user.equals(b) && f.state == 1 && back != null && back.state == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private int presence(Account a, Account viewer) {
        Friend f = a.roster.get(viewer.id);
        Friend back = viewer.roster.get(a.id);
        boolean mutual = f != null && f.state == 1 && back != null && back.state == 1;
        return mutual && a.online && loggedIn(a.user) ? a.status : 0;
    }

    private static Record own(Account a) {
        Record r = new Record(a.network, a.id);
        r.nick = a.user;
        r.presence = a.online ? a.status : 0;
        r.features = FEATURES | 8192;
        return r;
    }

    /** The record of friend id as owner's roster shows it. */
    private Record seen(Account owner, String id) {
        Friend f = owner.roster.get(id);
        Account a = find(owner.network, id);
        Record r = new Record(owner.network, id);
        r.nick = a == null ? id : a.user;
        r.presence = a == null ? 0 : presence(a, owner);
        r.flags = f == null ? 0 : (f.state == 2 ? 1 : 0) | (f.blocked ? 2 : 0);
        r.features = FEATURES;
        r.groups = GROUP;
        return r;
    }

    private void push(Account to, int type, Record.Writer w) {
        hub.push(to.user, SERVICE, Record.body(type, w));
    }

    private void roster(Account a, int type, boolean all) {
        push(a, 10, o -> {
            own(a).write(o);
            o.writeByte(1);
        });
        push(a, 22, o -> {
            own(a).write(o);
            o.writeInt(1);
            Record g = new Record(a.network, GROUP);
            g.write(o);
        });
        push(a, type, o -> {
            own(a).write(o);
            for (Friend f : a.roster.values()) {
                Record r = seen(a, f.id);
                if (f.state != 2 && (all || r.presence != 0)) {
                    r.write(o);
                }
            }
        });
        for (Friend f : a.roster.values()) {
            if (f.state == 2) {
                push(a, 35, o -> {
                    own(a).write(o);
                    seen(a, f.id).write(o);
                });
            }
        }
    }

    /** Tells a's friends its presence now. */
    void announce(Account a) {
        for (Friend f : a.roster.values()) {
            Account b = find(a.network, f.id);
            if (b != null && b.roster.containsKey(a.id) && loggedIn(b.user)) {
                push(b, 7, o -> {
                    own(b).write(o);
                    seen(b, a.id).write(o);
                });
            }
        }
    }

    private void announceAll(String user) {
        for (Account a : accountsOf(user)) {
            announce(a);
        }
    }

    public synchronized void handle(Session s, String id, byte[] body) throws IOException {
        if (s.user == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int type = in.readUnsignedByte();
        if (type == 6) {
            boolean first = s.attrs.put("im", Boolean.TRUE) == null;
            List<Account> mine = accountsOf(s.user);
            s.send(SERVICE, id, Record.body(6, o -> {
                for (Account a : mine) {
                    own(a).write(o);
                }
            }));
            for (Account a : mine) {
                if (a.online) {
                    roster(a, 2, false);
                }
            }
            if (first) {
                announceAll(s.user);
            }
            return;
        }
        if (type == 18) {
            int network = in.readUnsignedByte();
            s.send(SERVICE, id, Record.body(18, o -> {
                o.writeByte(network);
                Record.string(o, networkName(network));
                byte[] png = icon(networkName(network));
                o.writeInt(png.length);
                o.write(png);
            }));
            return;
        }
        Record rec = Record.read(in);
        Account a = find(rec.network, rec.id);
        if (type == 11) {
            if (a == null) {
                accounts.add(new Account(s.user, rec.network, rec.id));
            }
            handle(s, id, new byte[] {6});
            return;
        }
        if (a == null || !a.user.equals(s.user)) {
            System.out.println("IM " + type + ": not an account of " + s.user);
            return;
        }
        switch (type) {
            case 2: a.online = true; roster(a, 2, false); announce(a); break;
            case 5:
                a.online = false;
                push(a, 10, o -> {
                    own(a).write(o);
                    o.writeByte(0);
                });
                announce(a);
                break;
            case 3: roster(a, 3, true); break;
            case 12: addFriend(a, Record.string(in)); break;
            case 13:
                a.roster.remove(Record.string(in));
                s.send(SERVICE, id, new byte[] {13});
                break;
            case 29: case 30: answer(a, Record.string(in), type == 29); break;
            case 33: {
                Friend f = a.roster.get(Record.string(in));
                if (f != null) {
                    f.blocked = in.readUnsignedByte() == 1;
                    push(a, 7, o -> {
                        own(a).write(o);
                        seen(a, f.id).write(o);
                    });
                }
                break;
            }
            case 23: a.status = in.readUnsignedByte(); announce(a); break;
            case 1: {
                Record to = Record.read(in);
                String text = Record.string(in);
                relay(a, to, b -> push(b, 1, o -> {
                    seen(b, a.id).write(o);
                    own(b).write(o);
                    Record.string(o, text);
                }));
                break;
            }
            case 21: case 28: {
                int state = type == 21 ? in.readUnsignedByte() : 0;
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    relay(a, Record.read(in), b -> push(b, type, o -> {
                        own(b).write(o);
                        if (type == 21) {
                            o.writeByte(state);
                        }
                        o.writeInt(1);
                        seen(b, a.id).write(o);
                    }));
                }
                break;
            }
            default: System.out.println("IM: unknown type " + type);
        }
    }

    private interface Delivery {
        void to(Account b);
    }

    /** Hands the peer's account to d when it can receive from a. */
    private void relay(Account a, Record to, Delivery d) {
        Account b = find(to.network, to.id);
        Friend f = b == null ? null : b.roster.get(a.id);
        if (b != null && b.online && loggedIn(b.user) && (f == null || !f.blocked)) {
            d.to(b);
        }
    }

    private void addFriend(Account a, String id) {
        if (id.equals(a.id)) {
            return;
        }
        Friend mine = a.roster.get(id);
        if (mine == null) {
            a.roster.put(id, mine = new Friend(id, 0));
        }
        Account b = find(a.network, id);
        if (b != null) {
            Friend theirs = b.roster.get(a.id);
            if (theirs == null) {
                b.roster.put(a.id, new Friend(a.id, 2));
            } else if (theirs.state != 1) {
                theirs.state = 2;
            } else {
                mine.state = 1;
            }
            if (b.roster.get(a.id).state == 2) {
                push(b, 35, o -> {
                    own(b).write(o);
                    seen(b, a.id).write(o);
                });
            }
        }
        push(a, 26, o -> {
            own(a).write(o);
            seen(a, id).write(o);
        });
    }

    private void answer(Account a, String id, boolean accept) {
        Account b = find(a.network, id);
        if (accept) {
            Friend f = a.roster.get(id);
            if (f == null) {
                a.roster.put(id, f = new Friend(id, 1));
            }
            f.state = 1;
            if (b != null) {
                Friend back = b.roster.get(a.id);
                if (back == null) {
                    b.roster.put(a.id, back = new Friend(a.id, 1));
                }
                back.state = 1;
            }
            push(a, 7, o -> {
                own(a).write(o);
                seen(a, id).write(o);
            });
        } else {
            a.roster.remove(id);
        }
        if (b != null && loggedIn(b.user)) {
            push(b, 7, o -> {
                own(b).write(o);
                seen(b, a.id).write(o);
            });
        }
    }

    public synchronized void closed(Session s) {
        if (s.user != null && s.attrs.containsKey("im") && !loggedIn(s.user)) {
            announceAll(s.user);
        }
    }

    static String networkName(int network) {
        switch (network) {
            case 1: return "MSN";
            case 2: return "Google Talk";
            case 3: return "Yahoo Messenger";
            case 4: return "ICQ";
            case 5: return "AOL Messenger";
            case 10: return "Facebook IM";
            default: return "IM " + network;
        }
    }

    /** A 16x16 PNG: a coloured square with the first letter of name. */
    public static byte[] icon(String name) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f)));
        g.fillRect(0, 0, 16, 16);
        g.setColor(Color.WHITE);
        g.drawString(name.substring(0, 1).toUpperCase(), 4, 13);
        g.dispose();
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
