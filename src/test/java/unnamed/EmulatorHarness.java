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

    static synchronized MORANGE start() throws Exception {
        if (hub == null) {
            File accounts = File.createTempFile("accounts", ".properties");
            accounts.delete();
            hub = stub.server.Main.start(0, 0, accounts);
            String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/morange.jad")), StandardCharsets.UTF_8)
                    .replace("localhost:8765", "localhost:" + hub.port())
                    .replace("localhost:8766", "localhost:" + hub.httpPort());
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

    /** A key press and release on the app's canvas, as the phone's keypad gives them. */
    static void key(int keyCode) {
        AlertScreen.canvas.keyPressed(keyCode);
        AlertScreen.canvas.keyReleased(keyCode);
    }
}
