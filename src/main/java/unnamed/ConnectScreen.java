/*
 * A singleton login form with three rows: username, password (shown as stars) and Login. Picking
 * the username or password row opens a phone TextBox; OK writes the value into the application's
 * account or password and the form is rebuilt and shown again. The menu offers Login, Register,
 * Web registration and Exit. Login needs both values and starts the login behind the splash
 * screen; Register and Web registration run their tasks on new threads. Exit asks for
 * confirmation, and the confirmation's answer comes back through handleCommand.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** The login screen: username and password (typed in the phone's own text box), Login, Register, Web registration, Exit. */
public final class ConnectScreen extends ItemForm implements CommandListener {
    /**
     * The single instance, made on first getInstance.
     */
    private static ConnectScreen instance;

    private final Command loginCommand = new MenuCommand("Login", Command.SCREEN, 0);
    private final Command registerCommand = new MenuCommand("Register", Command.SCREEN, 1);
    private final Command webCommand = new MenuCommand("Web registration", Command.SCREEN, 2);
    private final Command exitCommand = new MenuCommand("Exit", Command.EXIT, 3);
    private final Command okCommand = new Command("OK", Command.OK, 0);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

    /**
     * Rebuilt by build, so identity checks in navigateTo only match rows from the latest build.
     */
    private CommandItem userItem, passwordItem, loginItem;
    /**
     * The open TextBox, or null; commandAction uses it to tell editor commands from the form's
     * own.
     */
    private TextBox editor;
    /**
     * Which field the open editor changes: true for the username, false for the password.
     */
    private boolean editingUser;

    private ConnectScreen() {
        super(Localizer.appName, null, false);
    }

    /**
     * The rows are rebuilt on every call, so the form always shows the current account and
     * password.
     */
    public static synchronized ConnectScreen getInstance() {
        if (instance == null) {
            instance = new ConnectScreen();
        }
        instance.build();
        return instance;
    }

    /**
     * The password row shows one star per character, never the text; for "abc" it reads "Password:
     * ***". clear runs first so repeated builds do not pile up rows.
     */
    private void build() {
        MORANGE app = MORANGE.instance;
        String pass = StringUtil.nullToEmpty(app.password);
        StringBuffer stars = new StringBuffer();
        for (int i = 0; i < pass.length(); i++) {
            stars.append('*');
        }
        clear();
        this.userItem = new CommandItem(this, new Command(Strings.get("Username") + ": " + StringUtil.nullToEmpty(app.account), Command.ITEM, 0), 0);
        this.passwordItem = new CommandItem(this, new Command(Strings.get("Password") + ": " + stars, Command.ITEM, 0), 0);
        this.loginItem = new CommandItem(this, this.loginCommand, 0);
        this.userItem.setFlags(2);
        this.passwordItem.setFlags(2);
        addItem(this.userItem);
        addItem(this.passwordItem);
        addItem(this.loginItem);
    }

    public final void addCommands(Vector v) {
        addCommand(v, this.loginCommand);
        addCommand(v, this.registerCommand);
        addCommand(v, this.webCommand);
        addCommand(v, this.exitCommand);
    }

    /**
     * The Login row acts as the Login command; any other row opens an editor of at most 64
     * characters, plain for the username and masked for the password.
     */
    public final boolean navigateTo(FormItem item) {
        if (item == this.loginItem) {
            return handleCommand(this.loginCommand);
        }
        this.editingUser = item == this.userItem;
        MORANGE app = MORANGE.instance;
        this.editor = new TextBox(Strings.get(this.editingUser ? "Username" : "Password"),
                this.editingUser ? app.account : app.password, 64, this.editingUser ? TextField.ANY : TextField.PASSWORD);
        this.editor.addCommand(this.okCommand);
        this.editor.addCommand(this.cancelCommand);
        this.editor.setCommandListener(this);
        app.display.setCurrent(this.editor);
        return true;
    }

    /**
     * OK and Cancel both close the editor and rebuild the form; only OK changes a value. Commands
     * from any other displayable go to the base form.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (d == this.editor) {
            if (cmd == this.okCommand) {
                if (this.editingUser) {
                    // A new username also loads the password saved under "PASSWORD_" plus that
                    // name, so for "bob" the key is "PASSWORD_bob"; with no saved entry the
                    // password becomes whatever Prefs returns.
                    MORANGE.instance.account = this.editor.getString().trim();
                    MORANGE.instance.password = Prefs.get("PASSWORD_" + MORANGE.instance.account);
                } else {
                    MORANGE.instance.password = this.editor.getString();
                }
            }
            this.editor = null;
            build();
            show();
            // Tells the shared canvas the screen changed after leaving the phone's own TextBox.
            AlertScreen.canvas.screenChanged();
            return;
        }
        super.commandAction(cmd, d);
    }

    /**
     * Returns true for every command it acts on and false for any it does not know, so the caller
     * can handle it.
     */
    public final boolean handleCommand(Command cmd) {
        MORANGE app = MORANGE.instance;
        if (cmd == this.loginCommand) {
            // Both values must be non-empty; otherwise only a message appears and no login starts.
            if (StringUtil.isEmpty(app.account) || StringUtil.isEmpty(app.password)) {
                showMessage(Strings.get("Please enter username and password."), 1);
            } else {
                SplashScreen.getInstance().show();
                app.login(app.account, app.password);
            }
        } else if (cmd == this.registerCommand) {
            // Account and password are cleared before the registration task starts.
            app.account = app.password = null;
            new Thread(new RegistrationTask()).start();
        } else if (cmd == this.webCommand) {
            new Thread(new WebRegistrationTask()).start();
        } else if (cmd == this.exitCommand) {
            // The confirmation returns as a MenuCommand whose baseCommand is exitCommand; the
            // branch below quits only when its code is 2.
            Popups.dialog.confirm(Localizer.get("Confirm to exit?"), 12, this.exitCommand, this);
        } else if (cmd instanceof MenuCommand && ((MenuCommand) cmd).baseCommand == this.exitCommand) {
            if (((MenuCommand) cmd).code == 2) {
                app.destroyApp(true);
            }
        } else {
            return false;
        }
        return true;
    }
}
