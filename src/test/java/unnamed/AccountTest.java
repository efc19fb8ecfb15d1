package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Register, web registration, log in and out: the connect screen's menu against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    private static final int LEFT = -6, DOWN = -2;
    private static final Vector shown = new Vector();
    private static MORANGE app;

    @BeforeClass
    public static void start() throws Exception {
        app = EmulatorHarness.start();
        Message.addListener((level, title, text, e) -> shown.addElement(text));
        // The tests start from the connect screen reached at start-up, and wait up to 5 seconds
        // for it.
        EmulatorHarness.waitFor(() -> AlertScreen.current instanceof ConnectScreen, 5000);
    }

    /**
     * Opens the menu, moves down index entries and picks one. As the tests use it, 0 is Login, 1
     * Register and 2 Web registration.
     */
    private static void menu(int index) {
        if (EmulatorHarness.message() != null) {
            EmulatorHarness.key(LEFT); // OK closes the message box first
        }
        EmulatorHarness.key(LEFT);
        for (int i = 0; i < index; i++) {
            EmulatorHarness.key(DOWN);
        }
        EmulatorHarness.key(LEFT);
    }

    /**
     * Home counts as shown only when the app is logged in, the home page is the current screen and
     * it has finished loading.
     */
    private static boolean homeShown() {
        Navigator home = HomeScreen.getInstance().navigator;
        return app.loggedIn && AlertScreen.current == home.page && !home.isLoading();
    }

    /**
     * The credentials are set directly on the app before Login is picked, with no text entry.
     */
    private static void login(String user, String password) throws Exception {
        app.account = user;
        app.password = password;
        ConnectScreen.getInstance().show();
        menu(0);
    }

    @Test
    public void registerShowsTheNewAccountAndLogsIn() throws Exception {
        menu(1);
        EmulatorHarness.waitFor(() -> EmulatorHarness.message() != null, 10000);
        Thread.sleep(1500); // the note stays until the user closes it
        String user = app.account;
        assertEquals("Please take note:\nUsername: " + user + "\nPassword: " + app.password, EmulatorHarness.message());
        assertTrue(AlertScreen.current instanceof ConnectScreen && !app.loggedIn);
        assertTrue(EmulatorHarness.hub.accounts.check(user, app.password));
        EmulatorHarness.key(LEFT); // OK
        EmulatorHarness.waitFor(AccountTest::homeShown, 10000);
        // The connection state is 3 after login and 0 after logout, and the last user is saved
        // under LAST_USER.
        assertEquals(3, app.connection.state);
        assertEquals(user, Prefs.get("LAST_USER"));
        app.logout();
        assertEquals(0, app.connection.state);
        assertTrue(AlertScreen.current instanceof ConnectScreen);
        assertEquals(null, EmulatorHarness.message());
        assertEquals(null, AlertScreen.current.status);
    }

    @Test
    public void webRegistrationAsksThePlatformToOpenThePage() throws Exception {
        menu(2);
        String url = "http://localhost:" + EmulatorHarness.hub.httpPort() + "/regweb";
        EmulatorHarness.waitFor(() -> String.valueOf(shown).indexOf(url) >= 0, 5000);
    }

    @Test
    public void wrongAndEmptyPasswordsRefusedThenTheRightOneLogsIn() throws Exception {
        EmulatorHarness.hub.accounts.create("alice", "secret");
        login("alice", "wrong");
        EmulatorHarness.waitFor(() -> EmulatorHarness.message() != null, 10000);
        assertEquals("Wrong username or password.", EmulatorHarness.message());
        assertTrue(AlertScreen.current instanceof ConnectScreen);
        assertFalse(app.loggedIn);
        // The empty password is checked with no wait, so the test expects its message before any
        // connection is tried.
        login("alice", "");
        assertEquals("Please enter username and password.", EmulatorHarness.message());
        login("alice", "secret");
        EmulatorHarness.waitFor(() -> homeShown() && app.connection.state == 3, 10000);
        app.logout();
        assertFalse(app.loggedIn);
    }

    @Test
    public void zRegisterWithTheServerDownSaysSo() throws Exception {
        EmulatorHarness.hub.stop();
        app.account = app.password = null;
        ConnectScreen.getInstance().show();
        menu(1);
        EmulatorHarness.waitFor(() -> EmulatorHarness.message() != null, 10000);
        assertEquals("Unable to connect to server. Please check network connection.", EmulatorHarness.message());
    }
}
