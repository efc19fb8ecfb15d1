/*
 * Starts the app, keeps its shared state and ties together login, logout and shutdown. startApp
 * reads the JAD settings, keeps a device id across runs, builds the server connection and creates
 * the screens and controllers. It then shows the splash, and after 1.5 s shows the debug screen or
 * calls goOn, which logs in with the saved credentials or opens the connect screen. login works on
 * its own thread: on success it stores the credentials and calls onLogin, which tells every
 * listener onShow, while logout tells them onHide. destroyApp saves the home tabs, logs out and
 * stops the timer.
 */
package Main;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.*;

public class MORANGE extends MIDlet {

    /**
     * Set by the constructor; log, isConnected and openUrl reach the app through it, so they need
     * the MIDlet to have been constructed.
     */
    public static MORANGE instance;
    public static final Platform platform = new Platform();
    public static AlertScreen screen;
    public static String trialToken;
    public static Object blocker;
    public static ChatClient client;
    public static boolean messagesEnabled = true;

    public static int alertVibration = 1;
    public static int alertLight = 1;
    public static int alertVolume = 100;
    public static int alertLed = 1;
    public static int alertTone = 1;
    public static boolean alertSound = true;
    public static boolean soundEnabled = true;
    public static boolean vibrate = true;

    /**
     * True from startApp until pauseApp or destroyApp.
     */
    private static boolean visible;

    public Display display;
    public Timer timer;
    public ServerConnection connection;
    /**
     * The one-second timer task copies connection.state here; isConnected reads connection.state
     * directly and counts only 3, together with loggedIn.
     */
    public int connectionState;
    public boolean loggedIn;
    public String account, password, token, deviceId, accountId;
    public ErrorLog errorLog = new ErrorLog();
    public DebugScreen debugScreen;
    public boolean verbose;
    public String timestamp = "";
    public String clockText = "";
    public long freeMemory;
    public boolean alertsMuted, appsHidden, canMinimize, compactLayout, webSettings;
    public String userAgent;
    /**
     * Replaced in startApp by the JAD's ImageLimit when that is present.
     */
    public int imageLimit = 640;
    public UserSettings settings = new UserSettings();

    /**
     * started limits the setup in startApp to the first call, and destroyed makes destroyApp run
     * once.
     */
    private boolean started, destroyed;
    /**
     * Holds AppListener objects, each at most once (addListener checks); destroyApp also looks for
     * HomeScreen objects among them.
     */
    private Vector listeners = new Vector();

    public MORANGE() {
        instance = this;
        display = Display.getDisplay(this);
    }

    /** The platform services the app may use; MicroEmulator hands URLs to the desktop through platformRequest. */
    public static final class Platform {
        public boolean canOpenUrl() {
            return true;
        }

        /** The picture in the encoded bytes, or null when the platform cannot decode it. */
        public Image createImage(byte[] data) {
            try {
                return Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** Where caught exceptions go: the log. */
    public static final class ErrorLog {
        public void log(Exception e) {
            MORANGE.log("ERR: " + e);
        }
    }

    protected void startApp() {
        // Set before the started check, so a resume after pauseApp marks the app visible again.
        visible = true;
        // On a later call, such as a resume after pauseApp, only the current screen is shown again
        // and nothing is created a second time.
        if (started) {
            if (AlertScreen.current != null) {
                AlertScreen.current.show();
            }
            return;
        }
        started = true;
        timer = new Timer();
        // getSetting trims the value and falls back on missing or blank values, so only the exact
        // word "true" turns this on.
        verbose = "true".equals(getSetting("Verbose", "false"));
        userAgent = getSetting("MIDlet-Name", "") + "/" + getSetting("MIDlet-Version", "");
        // A non-numeric ImageLimit makes parseInt throw out of startApp.
        imageLimit = Integer.parseInt(getSetting("ImageLimit", "640"));
        webSettings = "true".equals(getSetting("WebSettings", "false"));
        deviceId = Prefs.get("DEVICE_ID");
        // The first run builds an id from the time in base 36 plus 16 random bits in base 36 (0 to
        // 65535, so at most four characters, e.g. 65535 gives "1ekf") and stores it, so later runs
        // reuse it.
        if (deviceId == null) {
            deviceId = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new java.util.Random().nextInt() & 0xffff, 36);
            Prefs.set("DEVICE_ID", deviceId);
        }
        account = Prefs.get("LAST_USER");
        // The password is stored per account under "PASSWORD_" plus the name, and is only read
        // when a last user is known.
        password = account == null ? null : Prefs.get("PASSWORD_" + account);
        // Without Server and Web in the JAD, both fall back to localhost ports.
        connection = new ServerConnection(getSetting("Server", "socket://localhost:8765"), getSetting("Web", "http://localhost:8766"));

        // Saved user settings are loaded before any of the screens and controllers below are
        // created.
        UserSettings.load();
        new ScreenCanvas();
        TransferManager.getInstance();
        ItemForm.registerHandler("sms", new SmsLink());
        IMAccount.init();
        ChatController.getInstance();
        ChatClient.getInstance();
        if ("true".equals(getSetting("Debug", "false"))) {
            debugScreen = new DebugScreen();
        }
        SplashScreen splash = SplashScreen.getInstance();
        splash.setLoading(false);
        splash.show();
        // Runs each second from now on, on the timer's thread.
        timer.schedule(new RefreshTask(), 0, 1000);
        timer.schedule(new TimerTask() {
            public void run() {
                freeMemory = Runtime.getRuntime().freeMemory();
                connectionState = connection.state;
            }
        }, 0, 1000);
        // Runs once, 1500 ms after the splash appears, on the timer thread.
        timer.schedule(new TimerTask() {
            public void run() { // the splash stays up a moment; then the debug screen, whose Back goes on, or straight on
                if (debugScreen != null) {
                    debugScreen.show();
                } else {
                    goOn();
                }
            }
        }, 1500);
    }

    /** The start goes on: the saved account logs in, or the connect screen. */
    public void goOn() {
        // Acts only while not logged in and while the connection state is 0.
        if (!loggedIn && connection.state == 0) {
            // Saved credentials are used only when both the name and the password are present.
            if (account != null && password != null) {
                login(account, password);
            } else {
                ConnectScreen.getInstance().show();
            }
        }
    }

    public void pauseApp() {
        visible = false;
        // With appsHidden set, pausing clears what the display shows.
        if (appsHidden) {
            display.setCurrent(null);
        }
    }

    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        visible = false;
        // Each HomeScreen among the listeners saves its selected tab before the session ends.
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.elementAt(i) instanceof HomeScreen) {
                ((HomeScreen) listeners.elementAt(i)).saveSelectedTab();
            }
        }
        // A failing logout is ignored, so the timer is still cancelled and notifyDestroyed is
        // still reached.
        try {
            if (connection != null) {
                connection.logout();
            }
        } catch (Exception e) {
        }
        if (timer != null) {
            timer.cancel();
        }
        notifyDestroyed();
    }

    public String getUsername() {
        return account;
    }

    /** The registration gave an account: log in with it. */
    public void setRegistered(boolean registered) {
        // Uses the account and password fields as they stand; a false value does nothing.
        if (registered) {
            login(account, password);
        }
    }

    /** Logs in on a thread; the connect screen comes back with the server's message when it refuses. */
    public void login(final String user, final String pass) {
        // Each call starts a new thread, so the connection.login call stays off the caller's
        // thread.
        new Thread() {
            public void run() {
                SplashScreen.getInstance().setStatus(Strings.get("Connecting") + "...");
                // connection.login gives null on success, otherwise the server's message.
                String error = connection.login(user, pass);
                if (error == null) {
                    // Saved under LAST_USER and PASSWORD_<user>, which startApp reads on the next
                    // run.
                    Prefs.set("LAST_USER", user);
                    Prefs.set("PASSWORD_" + user, pass);
                    onLogin();
                } else {
                    // The connect screen is shown first because show makes it AlertScreen.current,
                    // and the message then appears on that screen.
                    ConnectScreen.getInstance().show();
                    AlertScreen.current.showMessage(error, 1);
                }
            }
        }.start();
    }

    /** After login: the home screen shows the stored home page at once, then the server's fresh one. */
    private void onLogin() {
        // Shows the account field, not the user passed to login.
        SplashScreen.getInstance().setStatus(account);
        // The order is: ask the chat controller for data, show the stored home page, tell the
        // listeners, then load the fresh home page.
        ChatController.getInstance().requestData();
        HomeScreen home = HomeScreen.getInstance();
        home.showStoredHomepage();
        for (int i = 0; i < listeners.size(); i++) {
            ((AppListener) listeners.elementAt(i)).onShow();
        }
        home.loadHome(false);
    }

    /** l is told when the app is shown after login (onShow) and left by logout (onHide). */
    public void addListener(AppListener l) {
        // Vector.contains compares with equals, so a listener added twice is still told once.
        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    /** Ends the session with the server and goes back to the connect screen. */
    public void logout() {
        // Ends the session, clears loggedIn and tells every listener onHide before the connect
        // screen is shown.
        connection.logout();
        loggedIn = false;
        for (int i = 0; i < listeners.size(); i++) {
            ((AppListener) listeners.elementAt(i)).onHide();
        }
        ConnectScreen.getInstance().show();
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void log(String s) {
        try {
            // Every call, including a call before a debug screen exists, refreshes the timestamp
            // field.
            instance.timestamp = TimeFormatter.format(System.currentTimeMillis());
            if (instance.debugScreen != null) {
                instance.debugScreen.log(s);
            } else {
                System.out.println(s);
            }
        } catch (Throwable t) {
            System.out.println(s);
        }
    }

    public void logMemory() {
        Runtime r = Runtime.getRuntime();
        freeMemory = r.freeMemory();
        log("Memory: " + freeMemory + " free of " + r.totalMemory());
    }

    public void freeResources() {
        System.gc();
        freeMemory = Runtime.getRuntime().freeMemory();
    }

    /**
     * JAD property trimmed; a missing or whitespace-only value gives def, e.g. "  true " gives
     * "true".
     */
    public String getSetting(String key, String def) {
        String v = getAppProperty(key);
        return (v == null || v.trim().length() == 0) ? def : v.trim();
    }

    public static String getSystemProperty(String key) {
        // Null both when the property is unset and when reading it throws.
        try {
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean hasAppList() {
        // Always false.
        return false;
    }

    public static boolean isConnected() {
        // Needs the login flag and the connection in state 3 at the same time.
        return instance.loggedIn && instance.connection.state == 3;
    }

    /** Hands a URL to the platform; a relative one is put under the JAD's Web address. */
    public static void openUrl(String url, Object ctx) {
        try {
            if (url.indexOf(':') < 0) {
                url = instance.getSetting("Web", "") + url;
            }
            instance.platformRequest(url);
        } catch (Exception e) {
            log("openUrl " + url + ": " + e);
        }
    }

    /** Vibrates for ms, flashes the backlight and plays the resource; each only where the flags ask and the phone can. */
    public void alert(int ms, int vibration, int light, int volume, String resource) {
        // While alertsMuted is set, nothing vibrates, flashes or plays.
        if (alertsMuted) {
            return;
        }
        // One try covers all three steps, so if vibrate throws, the backlight and the sound are
        // skipped.
        try {
            if (vibration != 0) {
                display.vibrate(ms);
            }
            if (light != 0) {
                display.flashBacklight(ms);
            }
            // Volume is only tested against zero here.
            if (resource != null && volume != 0) {
                InputStream in = getClass().getResourceAsStream(resource);
                // A resource missing from the jar gives a null stream, and then no sound plays.
                if (in != null) {
                    Player p = Manager.createPlayer(in, "audio/amr");
                    p.start();
                }
            }
        } catch (Throwable t) {
            log("alert: " + t);
        }
    }
}
