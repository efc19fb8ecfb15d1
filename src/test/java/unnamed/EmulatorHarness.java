package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;

import org.microemu.app.Headless;

import stub.server.Hub;

/** Starts, once per test JVM, the stand-in server and the MIDlet from its JAD in headless MicroEmulator, pointed at it. */
final class EmulatorHarness {
    static Hub hub;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** jadEdits: pairs of JAD text to replace and its replacement, e.g. "Debug: false", "Debug: true". */
    static synchronized MORANGE start(String... jadEdits) throws Exception {
        if (hub == null) {
            File accounts = File.createTempFile("accounts", ".properties");
            accounts.delete();
            hub = stub.server.Main.start(0, 0, accounts);
            String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/unnamed.jad")), StandardCharsets.UTF_8)
                    .replace("localhost:8765", "localhost:" + hub.port())
                    .replace("localhost:8766", "localhost:" + hub.httpPort());
            for (int i = 0; i + 1 < jadEdits.length; i += 2) {
                jad = jad.replace(jadEdits[i], jadEdits[i + 1]);
            }
            File file = File.createTempFile("unnamed", ".jad");
            Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", file.getPath(), "Main.MORANGE"});
            waitFor(() -> MORANGE.instance != null && AlertScreen.current != null, 10000);
        }
        return MORANGE.instance;
    }

    static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The text of the message box on the current screen, or null. */
    static String message() {
        Object box = AlertScreen.current.alert;
        return box instanceof ProgressView ? ((ProgressView) box).text : null;
    }

    /** Registers MicroEmulator's file system (JSR-75) over root as --impl does; each folder in root is a phone root. */
    static void fileSystem(File root) {
        java.util.Map<String, String> properties = new java.util.HashMap<>();
        properties.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(properties);
        // the system class loader the tests use does not redirect the MIDlet's System.getProperty to the emulator's
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
    }

    /** A raw client of the stand-in (frames as in ServerConnection); each frame it gets goes to got as {service, id, body}. */
    static Socket rawClient(BlockingQueue<Object[]> got) throws Exception {
        Socket socket = new Socket("localhost", hub.port());
        Thread t = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] f = new byte[in.readInt()];
                    in.readFully(f);
                    DataInputStream d = new DataInputStream(new ByteArrayInputStream(f));
                    int service = d.readUnsignedShort();
                    d.readInt();
                    String id = d.readUTF();
                    byte[] body = new byte[d.available()];
                    d.readFully(body);
                    got.add(new Object[] {service, id, body});
                }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        return socket;
    }

    /** Sends one frame of a raw client. */
    static void sendFrame(DataOutputStream out, int service, String id, byte[] body) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(service);
        d.writeInt(0);
        d.writeUTF(id);
        d.write(body);
        synchronized (out) {
            out.writeInt(b.size());
            b.writeTo(out);
            out.flush();
        }
    }

    /**
     * Runs r on the emulator's event thread, where the app's commands run, and waits for it. A repaint asked for
     * from another thread can meet MicroEmulator's event thread clearing its pending paint and fail inside the emulator.
     */
    static void onEventThread(Runnable r) throws Exception {
        Throwable[] failure = new Throwable[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        MORANGE.instance.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run it");
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /** A key press and release on the app's canvas, as the phone's keypad gives them. */
    static void key(int keyCode) {
        AlertScreen.canvas.keyPressed(keyCode);
        AlertScreen.canvas.keyReleased(keyCode);
    }
}
