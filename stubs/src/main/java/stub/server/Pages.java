/*
 * Stand-in for the server's page side (not the real service): builds each logged-in user's pages (home with
 * tabs, events, a link, a form, a confirm button, an image, quick input and uploads; a second page; settings),
 * answers submitted forms (GET and POST) with pages built from the values received, serves images and icons,
 * pushes the user's events (NSI 101 new, 102 removed, 103 the whole set after login) and keeps uploads.
 * Formats and services: docs/page-format.md.
 */
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class Pages implements Handler {
    public static final int SERVICE = 0x21, IMAGE = 0x22, NSI = 0x20;
    public static final String HOME = "moapp:mohomepage:Home", SETTINGS = "moapp:mohomepage:ShowSettings",
            APPS = "moapp:mohomepage:ShowApps";

    /** An event of a user, shown on the home page and pushed as a MessageItem. */
    public static final class Event {
        public final int id;
        public final String title, kind;

        Event(int id, String title, String kind) {
            this.id = id;
            this.title = title;
            this.kind = kind;
        }
    }

    /** What was uploaded: by whom, under which key and name, and the bytes. */
    public static final class Upload {
        public final String user, key, name;
        public final byte[] data;

        Upload(String user, String key, String name, byte[] data) {
            this.user = user;
            this.key = key;
            this.name = name;
            this.data = data;
        }
    }

    /** One page request as the envelope carries it. */
    static final class Request {
        String url, path, method, location, referrer;
        int quality;
        final Map<String, String> query = new LinkedHashMap<>(), values = new LinkedHashMap<>();
        String binaryName;
        byte[] binary;
    }

    public final Map<String, List<Event>> events = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Hub hub;

    private Pages(Hub hub) {
        this.hub = hub;
    }

    /** Registers the page service, the image service and answers the hub's page side. */
    public static Pages register(Hub hub) {
        Pages p = new Pages(hub);
        hub.register(SERVICE, p);
        hub.register(IMAGE, p::image);
        hub.pages = p;
        return p;
    }

    public List<Event> events(String user) {
        return events.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>());
    }

    private Map<String, String> settings(String user) {
        return settings.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    // ---- events and pushes ----

    /** Adds an event for user and pushes it (NSI 101) to the user's sessions. */
    public Event addEvent(String user, String title, String kind) {
        Event e = new Event(nextId.getAndIncrement(), title, kind);
        events(user).add(e);
        PageOut out = new PageOut();
        out.raw(101);
        event(out, e);
        hub.push(user, NSI, out.bytes());
        return e;
    }

    /** Removes the events of ids from user's list and pushes their removal (NSI 102). */
    public void removeEvents(String user, List<Integer> ids) {
        events(user).removeIf(e -> ids.contains(e.id));
        PageOut out = new PageOut();
        out.raw(102);
        for (int id : ids) {
            out.int32(id);
        }
        hub.push(user, NSI, out.bytes());
    }

    private static void event(PageOut out, Event e) {
        out.fields(1, e.id, 2, e.title, 3, e.kind, 80, "/event?id=" + e.id, 4, "/icon/event.png", 6, (byte) 16, 7, (byte) 16);
    }

    // ---- the page service ----

    public void handle(Session s, String id, byte[] body) throws IOException {
        byte[] page = new byte[0];
        if (s.user != null) {
            Request r = parse(body);
            System.out.println("page " + s.user + " " + r.method + " " + r.url);
            page = answer(s, r);
        }
        s.send(SERVICE, id, page);
    }

    static Request parse(byte[] body) throws IOException {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
        Request r = new Request();
        r.url = utf8(block(d));
        byte[] m = new byte[d.readUnsignedByte()];
        d.readFully(m);
        r.method = utf8(m);
        for (int n = d.readUnsignedByte(); n > 0; n--) {
            int tag = d.readUnsignedByte();
            byte[] v = block(d);
            switch (tag) {
                case 0x09: r.referrer = utf8(v); break;
                case 0x04: r.location = utf8(v); break;
                case 0x51: r.quality = v.length > 0 ? v[0] : 0; break;
                default: break;
            }
        }
        while (d.available() > 0) {
            String name = utf8(block(d));
            byte[] value = new byte[d.readInt()];
            d.readFully(value);
            if (name.startsWith("mobinary:") || name.startsWith("mosnapshot:")) {
                r.binaryName = name;
                r.binary = value;
            } else {
                r.values.put(name, utf8(value));
            }
        }
        int q = r.url.indexOf('?');
        r.path = q < 0 ? r.url : r.url.substring(0, q);
        if (q >= 0) {
            r.query.putAll(Web.form(r.url.substring(q + 1).getBytes(StandardCharsets.UTF_8)));
        }
        return r;
    }

    private byte[] answer(Session s, Request r) throws IOException {
        String user = s.user;
        if (r.binary != null) {
            return stored(user, r);
        }
        switch (r.path) {
            case HOME:
                if (s.attrs.putIfAbsent("nsi", Boolean.TRUE) == null) {
                    PageOut all = new PageOut();
                    all.raw(103);
                    for (Event e : events(user)) {
                        event(all, e);
                    }
                    s.send(NSI, "", all.bytes());
                }
                return home(user);
            case SETTINGS:
                return settingsPage(user, null);
            case APPS:
                return simple("Apps", r.url, "No apps for you yet.");
            case "/settings":
                settings(user).putAll(values(r));
                return settingsPage(user, "Saved: " + values(r));
            case "/next":
                return new PageOut().header("Second page", r.url, 0)
                        .text("This is the second page, " + user + ". Back returns to the home page.", 2)
                        .link("Go to the home screen", HOME).bytes();
            case "/form":
                return formAnswer(user, r);
            case "/search":
                return simple("Search", r.url, "You searched for: " + r.query.get("q"));
            case "/confirmed":
                return simple("Confirmed", r.url, "You said Yes.");
            case "/events/add":
                Event e = addEvent(user, "Event made at " + time(), "You asked for an event.");
                return simple("Event", r.url, "Event #" + e.id + " made and pushed.");
            case "/events/clear":
                List<Integer> ids = new ArrayList<>();
                for (Event x : events(user)) {
                    ids.add(x.id);
                }
                removeEvents(user, ids);
                return simple("Events", r.url, "Removed " + ids.size() + " events.");
            case "/event":
                Event ev = find(user, r.query.get("id"));
                if (ev == null) {
                    return simple("Event", r.url, "No such event.");
                }
                return new PageOut().header(ev.title, r.url, 0).text(ev.title, 2).text(ev.kind, 2)
                        .command("Remove this event", "/event/remove?id=" + ev.id, null).bytes();
            case "/event/remove":
                Event rv = find(user, r.query.get("id"));
                if (rv != null) {
                    List<Integer> one = new ArrayList<>();
                    one.add(rv.id);
                    removeEvents(user, one);
                }
                return simple("Event", r.url, rv == null ? "No such event." : "Event #" + rv.id + " removed.");
            case "/tab/news":
                return simple("News", r.url, "News for " + user + " at " + time() + ".");
            case "/tab/tips":
                return simple("Tips", r.url, "Tip: press FIRE on the tab bar to switch tabs.");
            default:
                return simple("Not found", r.url, "There is no page " + r.url + ".");
        }
    }

    private static Map<String, String> values(Request r) {
        return "GET".equals(r.method) ? r.query : r.values;
    }

    private Event find(String user, String id) {
        for (Event e : events(user)) {
            if (String.valueOf(e.id).equals(id)) {
                return e;
            }
        }
        return null;
    }

    private byte[] home(String user) {
        String greeting = settings(user).getOrDefault("greeting", "Hello");
        PageOut p = new PageOut().header("Home", HOME, 1, "/icon/home.png")
                .text(greeting + ", " + user + "! Built " + time() + ".", 2)
                .item(2, 1, "/img/logo.png", 3, (byte) 48, 4, (byte) 48, 83, (byte) 6)
                .link("Open the second page", "/next")
                .link("Chats", "moim:ShowAllContacts")
                .link("Send an SMS", "sms:+15551234?body=Hello%20from%20" + user)
                .link("The sign-up page (in the platform's browser)", "native:http://localhost:" + hub.httpPort() + "/regweb")
                .item(4, 1, (byte) 0, 2, (byte) 1);
        for (Event e : events(user)) {
            p.raw(3);
            event(p, e);
        }
        p.item(4, 1, (byte) 0)
                .text("A form:", 2)
                .item(5, 1, "q", 3, "Your text", 82, "f")
                .item(5, 1, "to", 3, "Event for user (empty: you)", 82, "f")
                .item(7, 1, "agree", 2, "Check me", 4, "yes", 82, "f")
                .item(8, 1, "color", 2, "Colour", 3, "Colour", 4, (byte) 0, 5, entries("red", "Red", "green", "Green", "blue", "Blue"), 82, "f")
                .item(6, 1, "send", 2, "Send by GET", 3, (byte) 1, 4, "GET", 80, "/form", 82, "f")
                .item(6, 1, "send", 2, "Send by POST", 3, (byte) 1, 4, "POST", 80, "/form", 82, "f")
                .item(4, 1, (byte) 0)
                .command("Clear my events", "/events/clear", "Remove all your events?")
                .command("Make an event", "/events/add", null)
                .item(9, 2, "Quick search", 6, (byte) 0, 86, "quickinput?url=/search?q=", 87, "Search for")
                .item(9, 2, "Upload sample.jpg", 6, (byte) 0,
                        86, "upload?key=photo\tpath=file:///c/Pictures/sample.jpg\tok=Photo uploaded.\tfail=Photo upload failed.")
                .item(9, 2, "Upload missing.png", 6, (byte) 0,
                        86, "upload?key=missing\tpath=file:///c/Pictures/missing.png\tok=Uploaded.\tfail=Upload failed: no such file.")
                .item(12, 1, (byte) 0, 2, tab("News", "/tab/news", ""), 2, tab("Tips", "/tab/tips", ""));
        return p.bytes();
    }

    private byte[] formAnswer(String user, Request r) {
        Map<String, String> v = values(r);
        PageOut p = new PageOut().header("Form answer", r.url, 0).text("You sent by " + r.method + ":", 2);
        for (Map.Entry<String, String> e : v.entrySet()) {
            p.text(e.getKey() + " = " + e.getValue(), 2);
        }
        String to = v.get("to");
        String target = to == null || to.trim().isEmpty() ? user : to.trim();
        addEvent(target, "Form from " + user, "q = " + v.get("q"));
        p.text("An event went to " + target + ".", 2);
        return p.link("Home", HOME).bytes();
    }

    private byte[] settingsPage(String user, String note) {
        Map<String, String> st = settings(user);
        String[] g = {"Hello", "Hi", "Welcome"};
        int sel = 0;
        for (int i = 0; i < g.length; i++) {
            if (g[i].equals(st.get("greeting"))) {
                sel = i;
            }
        }
        PageOut p = new PageOut().header("Settings", SETTINGS, 0);
        if (note != null) {
            p.text(note, 2);
        }
        return p.item(8, 1, "greeting", 2, "Greeting on the home page", 3, "Greeting", 4, (byte) sel, 5,
                entries("Hello", "Hello", "Hi", "Hi", "Welcome", "Welcome"), 82, "s")
                .item(6, 1, "save", 2, "Save", 3, (byte) 1, 4, "POST", 80, "/settings", 82, "s")
                .bytes();
    }

    private byte[] stored(String user, Request r) {
        String key = r.query.getOrDefault("key", r.path);
        if (r.binary.length == 0) {
            return new byte[0];
        }
        Upload u = new Upload(user, key, r.binaryName, r.binary);
        uploads.add(u);
        System.out.println("stored " + r.binary.length + " bytes from " + user + " as " + key + " (" + r.binaryName + ")");
        return simple("Stored", r.url, "Stored " + r.binary.length + " bytes as " + key + " (" + r.binaryName + "), upload #" + uploads.size() + ".");
    }

    private static byte[] simple(String title, String url, String text) {
        return new PageOut().header(title, url, 0).text(text, 2).link("Home", HOME).bytes();
    }

    private static String time() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /** A choice's entries (tag 5): i32 count, then per entry i32-length value, i32-length text, i32 icon length 0. */
    private static byte[] entries(String... valueText) {
        PageOut o = new PageOut();
        o.int32(valueText.length / 2);
        for (int i = 0; i + 1 < valueText.length; i += 2) {
            for (int j = 0; j < 2; j++) {
                byte[] b = valueText[i + j].getBytes(StandardCharsets.UTF_8);
                o.int32(b.length);
                o.b.write(b, 0, b.length);
            }
            o.int32(0);
        }
        return o.bytes();
    }

    private static byte[] tab(String title, String url, String icon) {
        PageOut o = new PageOut();
        o.block(title.getBytes(StandardCharsets.UTF_8));
        o.block(url.getBytes(StandardCharsets.UTF_8));
        o.block(icon.getBytes(StandardCharsets.UTF_8));
        return o.bytes();
    }

    // ---- images ----

    /** Service IMAGE: a PNG drawn for the URL at the size asked (0: 32, icons 16), with the 4-byte size prefix. */
    void image(Session s, String id, byte[] body) throws IOException {
        Body b = Body.read(body);
        String url = b.string(2);
        int w = ((Short) b.values.get(3)).intValue();
        int h = ((Short) b.values.get(4)).intValue();
        int def = url.startsWith("/icon/") ? 16 : 32;
        w = w > 0 ? w : def;
        h = h > 0 ? h : def;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((url.hashCode() & 0xff) / 255f, 0.7f, 0.9f)));
        g.fillRoundRect(0, 0, w, h, w / 4, h / 4);
        g.setColor(Color.WHITE);
        String name = url.substring(url.lastIndexOf('/') + 1);
        g.drawString(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), w / 3, h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        PageOut blob = new PageOut();
        blob.b.write(w >> 8);
        blob.b.write(w);
        blob.b.write(h >> 8);
        blob.b.write(h);
        blob.b.write(png.toByteArray(), 0, png.size());
        s.send(IMAGE, id, Body.write(9, 0, url, blob.bytes()));
    }

    // ---- writing pages ----

    /** A page being written: header, items, field sets (docs/page-format.md). */
    static final class PageOut {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        PageOut header(String title, String url, int flags) {
            return header(title, url, flags, null);
        }

        PageOut header(String title, String url, int flags, String icon) {
            if (icon == null) {
                fields(1, title, 2, url, 6, (byte) flags);
            } else {
                fields(1, title, 2, url, 3, icon, 6, (byte) flags);
            }
            return this;
        }

        /** An item: its code and its fields as tag, value pairs. */
        PageOut item(int code, Object... tagValues) {
            raw(code);
            return fields(tagValues);
        }

        PageOut text(String text, int layout) {
            return item(1, 1, text, 83, (byte) layout);
        }

        PageOut link(String text, String href) {
            return item(1, 1, text, 80, href, 83, (byte) 2);
        }

        PageOut command(String text, String href, String confirm) {
            return confirm == null ? item(9, 2, text, 6, (byte) 0, 80, href)
                    : item(9, 2, text, 5, confirm, 6, (byte) 0, 80, href);
        }

        /** A field set: Strings as UTF-8, Bytes as one byte, Integers as four, byte[] as they are. */
        PageOut fields(Object... tagValues) {
            raw(tagValues.length / 2);
            for (int i = 0; i + 1 < tagValues.length; i += 2) {
                raw((Integer) tagValues[i]);
                Object v = tagValues[i + 1];
                byte[] d;
                if (v instanceof String) {
                    d = ((String) v).getBytes(StandardCharsets.UTF_8);
                } else if (v instanceof Byte) {
                    d = new byte[] {(Byte) v};
                } else if (v instanceof Integer) {
                    int n = (Integer) v;
                    d = new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
                } else {
                    d = (byte[]) v;
                }
                block(d);
            }
            return this;
        }

        void raw(int v) {
            b.write(v);
        }

        void int32(int n) {
            b.write(n >> 24);
            b.write(n >> 16);
            b.write(n >> 8);
            b.write(n);
        }

        void block(byte[] d) {
            b.write(d.length >> 8);
            b.write(d.length);
            b.write(d, 0, d.length);
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    private static byte[] block(DataInputStream d) throws IOException {
        byte[] v = new byte[d.readUnsignedShort()];
        d.readFully(v);
        return v;
    }

    private static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
