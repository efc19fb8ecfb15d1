package unnamed;

import Main.MORANGE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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
            String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/morange.jad")), StandardCharsets.UTF_8)
                    .replace("localhost:8765", "localhost:" + hub.port())
                    .replace("localhost:8766", "localhost:" + hub.httpPort());
            for (int i = 0; i + 1 < jadEdits.length; i += 2) {
                jad = jad.replace(jadEdits[i], jadEdits[i + 1]);
            }
            File file = File.createTempFile("morange", ".jad");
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

    /** A key press and release on the app's canvas, as the phone's keypad gives them. */
    static void key(int keyCode) {
        AlertScreen.canvas.keyPressed(keyCode);
        AlertScreen.canvas.keyReleased(keyCode);
    }
}
