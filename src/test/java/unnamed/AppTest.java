/*
 * Starts the MIDlet with the debug screen on, leaves that screen with Back and keeps the screen
 * found under it. The tests cover the splash and clock, the debug screen's commands and its way on
 * to login, and soft-key menus and submenus. Raw key codes go through the emulator. All tests
 * share one app, so each first shows the screen it needs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the debug screen, soft-key menus: the MIDlet started from its JAD with the debug screen on. */
public class AppTest {
    private static final int LEFT = -6, RIGHT = -7, DOWN = -2;

    private static AlertScreen underDebug;

    @BeforeClass
    public static void start() throws Exception {
        // The two strings make the JAD's debug line read true, so the debug screen opens first and
        // the wait below can find it.
        EmulatorHarness.start("Debug: false", "Debug: true");
        EmulatorHarness.waitFor(() -> AlertScreen.current instanceof DebugScreen, 5000);
        EmulatorHarness.key(RIGHT); // Back leaves the debug screen for the one under it
        underDebug = AlertScreen.current;
    }

    @Test
    public void startShowsSplashThenConnectScreenAndTicksTheClock() throws Exception {
        SplashScreen splash = SplashScreen.instance;
        assertNotNull(splash);
        // The splash is painted into an off-screen 240x320 image, and the test only checks that
        // this does not throw.
        Image shot = Image.createImage(240, 320);
        splash.paint(shot.getGraphics());
        // set at start: a minute boundary may have passed since
        long now = System.currentTimeMillis();
        String clock = MORANGE.instance.clockText;
        assertTrue(clock, clock.equals(TimeFormatter.format(now)) || clock.equals(TimeFormatter.format(now - 60000L)));
        MORANGE.instance.clockText = "";
        // clockText is cleared first, so the check proves that a single RefreshTask run writes the
        // current time back.
        new RefreshTask().run();
        assertEquals(TimeFormatter.format(System.currentTimeMillis()), MORANGE.instance.clockText);
        // underDebug was kept in start, after Back left the debug screen.
        assertTrue(underDebug instanceof ConnectScreen);
    }

    @Test
    public void debugScreenLogsStatusAndInfo() throws Exception {
        DebugScreen debug = MORANGE.instance.debugScreen;
        EmulatorHarness.hub.accounts.create("dora", "secret"); // a saved account, as at any start after the first login
        MORANGE.instance.account = "dora";
        MORANGE.instance.password = "secret";
        debug.show();
        // Each log call adds one line to the debug screen's items. Clear empties them and GC
        // leaves a single line.
        int lines = debug.items.size();
        MORANGE.log("hello");
        assertEquals(lines + 1, debug.items.size());
        debug.handleCommand(menuCommand("Clear"));
        assertEquals(0, debug.items.size());
        debug.handleCommand(menuCommand("GC"));
        assertEquals(1, debug.items.size());
        debug.handleCommand(menuCommand("Info"));
        ItemForm info = (ItemForm) AlertScreen.current;
        // Info opens a separate form with more than 30 lines, and Back returns to the debug screen
        // from it.
        assertTrue(info != debug && info.items.size() > 30);
        EmulatorHarness.key(RIGHT);
        assertTrue(AlertScreen.current == debug);
        EmulatorHarness.key(RIGHT); // Back goes on to the app: the saved account logs in
        EmulatorHarness.waitFor(() -> MORANGE.instance.loggedIn && AlertScreen.current == HomeScreen.getInstance().navigator.page, 10000);
        // Logs out so the next test starts without a session.
        MORANGE.instance.logout();
    }

    @Test
    public void softKeyMenuOpensPicksAndCloses() throws Exception {
        ConnectScreen.getInstance().show();
        EmulatorHarness.key(LEFT);
        assertTrue(Popups.menu.isOpen());
        assertEquals(3, Popups.menu.items.size()); // Login, Register, Web registration; Exit is the right soft key
        // RIGHT closes the open menu without picking anything.
        EmulatorHarness.key(RIGHT);
        assertFalse(Popups.menu.isOpen());
        EmulatorHarness.key(RIGHT); // Exit asks first
        assertTrue(Popups.dialog.isOpen());
        // DOWN moves to the dialog's second choice, and the left soft key confirms it.
        EmulatorHarness.key(DOWN);
        EmulatorHarness.key(LEFT); // No
        assertFalse(Popups.dialog.isOpen());
        // The app is still visible, so answering No did not exit.
        assertTrue(MORANGE.isVisible());
    }

    @Test
    public void submenuOpensAndBackClosesIt() throws Exception {
        // A fresh form with its own commands: First, and a More submenu holding One and Two. The
        // listener keeps the last command it gets.
        ItemForm form = new ItemForm("Menus", null, true);
        MenuCommand more = new MenuCommand("More", Command.SCREEN, 1);
        more.add(new MenuCommand("One", Command.SCREEN, 0));
        more.add(new MenuCommand("Two", Command.SCREEN, 1));
        Command[] picked = new Command[1];
        form.setListener((c, d) -> picked[0] = c);
        form.commands = new java.util.Vector();
        form.commands.addElement(new MenuCommand("First", Command.SCREEN, 0));
        form.commands.addElement(more);
        form.show();
        // LEFT opens the menu and DOWN moves to More. The canvas key for RIGHT opens the submenu,
        // then DOWN moves to Two and LEFT picks it.
        EmulatorHarness.key(LEFT);
        EmulatorHarness.key(DOWN);
        EmulatorHarness.key(canvasKey(Canvas.RIGHT));
        EmulatorHarness.key(DOWN);
        EmulatorHarness.key(LEFT);
        assertEquals("Two", picked[0].getLabel());
        assertFalse(Popups.menu.isOpen());
        EmulatorHarness.key(LEFT);
        EmulatorHarness.key(DOWN);
        EmulatorHarness.key(canvasKey(Canvas.RIGHT));
        EmulatorHarness.key(RIGHT); // Back closes the submenu only
        assertTrue(Popups.menu.isOpen());
        EmulatorHarness.key(RIGHT);
        assertFalse(Popups.menu.isOpen());
    }

    /**
     * Asks the canvas for its key code for a game action, because the raw soft-key codes are not
     * game actions.
     */
    private static int canvasKey(int gameAction) {
        return AlertScreen.canvas.getKeyCode(gameAction);
    }

    /**
     * Finds a debug screen command by its label, and fails the test with that label when none
     * matches.
     */
    private static Command menuCommand(String label) {
        java.util.Vector v = MORANGE.instance.debugScreen.getCommands();
        for (int i = 0; i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getLabel().equals(label)) {
                return (Command) v.elementAt(i);
            }
        }
        throw new AssertionError(label);
    }
}
