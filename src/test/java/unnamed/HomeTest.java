/*
 * Drives the app end to end after a single login. The @BeforeClass starts the emulator over a temp
 * file system holding one sample picture, creates and logs in an account, and waits until the home
 * BrowserForm is the current screen, which it keeps in the static page field. Each test works that
 * one form through commands, key presses and item activation, waiting on the emulator until titles
 * or items change, and several return to Home so the next test finds it there. Tests run in name
 * order, so the z-prefixed logout comes after all the others. Two tests instead build page bytes
 * by hand with field and check how BrowserForm parses and submits them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet logged in to the stand-in: its home page and pages, and the logout; page parsing and form writing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {
    /**
     * Key code passed to EmulatorHarness.key wherever a test takes the left-hand choice; the calls
     * below use it for Show and for Yes.
     */
    private static final int LEFT = -6;
    /**
     * Captured once at login and shared by every test, by item and by waitForTitle, which read its
     * title and items as they change in place.
     */
    private static BrowserForm page;

    @BeforeClass
    public static void login() throws Exception {
        EmulatorHarness.start();
        // The file system gets c/Pictures/sample.jpg of exactly five bytes; the upload test later
        // expects the server to have received those 5 bytes.
        File root = Files.createTempDirectory("fs").toFile();
        new File(root, "c/Pictures").mkdirs();
        Files.write(new File(root, "c/Pictures/sample.jpg").toPath(), new byte[] {1, 2, 3, 4, 5});
        EmulatorHarness.fileSystem(root);
        // The account must exist on the hub before login, or the login has nothing to match.
        EmulatorHarness.hub.accounts.create("homeuser", "pw");
        MORANGE.instance.login("homeuser", "pw");
        // Waits up to 10000 ms until the home screen exists, its navigator's page is the current
        // screen and is titled Home; only then is the cast below valid.
        EmulatorHarness.waitFor(() -> HomeScreen.getInstance() != null && AlertScreen.current == HomeScreen.getInstance().navigator.page
                && "Home".equals(((BrowserForm) AlertScreen.current).getTitle()), 10000);
        page = (BrowserForm) HomeScreen.getInstance().navigator.page;
    }

    /**
     * Returns the first item in page order that is an instance of type and whose text starts with
     * text, or null if none matches. The text comes from the item's kind: a TextItem's text, a
     * CommandItem's getText, a MessageItem's title, otherwise the label, or the name when there is
     * no label. An empty text matches the first item of the type even if its text is null, so
     * item(ImageItem.class, "") yields the first image.
     */
    private static FormItem item(Class<?> type, String text) {
        synchronized (page.items) {
            for (int i = 0; i < page.items.size(); i++) {
                FormItem f = (FormItem) page.items.elementAt(i);
                String t = f instanceof TextItem ? ((TextItem) f).text : f instanceof CommandItem ? ((CommandItem) f).getText()
                        : f instanceof MessageItem ? ((MessageItem) f).getTitle() : f.getLabel() != null ? f.getLabel() : f.getName();
                if (type.isInstance(f) && (text.isEmpty() || t != null && t.startsWith(text))) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Needs the title, a non-empty item list and a navigator no longer loading all at once, so
     * callers don't read items while the named page is still arriving.
     */
    private static void waitForTitle(String title) throws Exception {
        EmulatorHarness.waitFor(() -> title.equals(page.getTitle()) && !page.items.isEmpty() && !HomeScreen.getInstance().navigator.isLoading(), 10000);
    }

    /**
     * Matches a screen command by its exact label; a missing one throws an AssertionError carrying
     * that label, so the failure names it.
     */
    private static Command command(AlertScreen s, String label) {
        Vector v = s.getCommands();
        for (int i = 0; i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getLabel().equals(label)) {
                return (Command) v.elementAt(i);
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void homePageDrawnStoredRefreshedAndTabKept() throws Exception {
        assertNotNull(item(TextItem.class, "Hello, homeuser"));
        ImageItem logo = (ImageItem) item(ImageItem.class, "");
        // The logo image arrives after the page is shown, so this waits until it is set and 32
        // pixels wide.
        EmulatorHarness.waitFor(() -> logo.image != null && logo.image.getWidth() == 32, 10000);
        // Loading the home page stores a copy under "homepage" followed by the account id.
        assertNotNull(Storage.read("homepage" + MORANGE.instance.accountId));
        // Kept by identity: a refresh that rebuilds the items puts a different object first, which
        // is what the wait below checks.
        Object first = page.items.firstElement();
        page.commandAction(command(page, "Refresh"), null);
        EmulatorHarness.waitFor(() -> !page.items.isEmpty() && page.items.firstElement() != first, 10000);
        page.resetLoaded();
        HomeScreen.getInstance().showStoredHomepage(); // the stored copy, at once
        assertNotNull(item(TextItem.class, "Hello, homeuser"));
        // Activating the tab bar records "1" under HLFI in Prefs; the wait then lets the selected
        // tab's own page fill its items.
        TabBar tabs = page.getTabBar();
        tabs.activate();
        assertEquals("1", Prefs.get("HLFI"));
        EmulatorHarness.waitFor(() -> !((ItemForm) tabs.getSelected().navigator.page).items.isEmpty(), 10000);
    }

    @Test
    public void pushedEventShowsAndGoes() throws Exception {
        // The server returns the event so it can be removed by id at the end.
        stub.server.Pages.Event e = Server.addEvent("homeuser", "Ping", "from the test");
        // Besides the item on the home page, the wait needs MessageBar's paint on a 1x1 image to
        // return true before the key press below.
        EmulatorHarness.waitFor(() -> item(MessageItem.class, "Ping") != null
                && MessageBar.getInstance().paint(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics()), 10000);
        EmulatorHarness.key(LEFT); // the message bar's Show opens the event
        waitForTitle("Ping");
        page.commandAction(command(page, "Back"), null);
        waitForTitle("Home");
        // Removing the event on the server side alone is enough for its MessageItem to leave the
        // home page.
        Server.remove("homeuser", e.id);
        EmulatorHarness.waitFor(() -> item(MessageItem.class, "Ping") == null, 10000);
    }

    @Test
    public void linkBackAndConfirm() throws Exception {
        // A link item on Home leads to "Second page", and Back returns to Home.
        page.navigateTo(item(TextItem.class, "Open the second page"));
        waitForTitle("Second page");
        page.commandAction(command(page, "Back"), null);
        waitForTitle("Home");
        // Activating this command item opens the dialog first; the event page loads only after
        // Yes.
        item(CommandItem.class, "Clear my events").activate();
        assertTrue(Popups.dialog.isOpen());
        EmulatorHarness.key(LEFT); // Yes
        waitForTitle("Events");
        Navigator.goHome(HomeScreen.getInstance().navigator);
        waitForTitle("Home");
    }

    @Test
    public void homeFormByPostAndGet() throws Exception {
        // One pass per method: the fields are filled again each pass, then the button named for
        // that method is pressed. With POST, q is "abc POST" and the answer page must echo "q =
        // abc POST", "color = blue" for choice index 2, and "agree = yes" for the ticked box.
        for (String method : new String[] {"POST", "GET"}) {
            ((InputField) item(InputField.class, "Your text")).setText("abc " + method);
            ((InputField) item(InputField.class, "Event for user")).setText("someone else");
            ((CheckBoxField) item(CheckBoxField.class, "agree")).checked = true;
            ((ChoiceItem) item(ChoiceItem.class, "color")).selectedIndex = 2;
            page.navigateTo(item(FormButton.class, "Send by " + method));
            waitForTitle("Form answer");
            assertNotNull(item(TextItem.class, "You sent by " + method));
            assertNotNull(item(TextItem.class, "q = abc " + method));
            assertNotNull(item(TextItem.class, "color = blue"));
            assertNotNull(item(TextItem.class, "agree = yes"));
            Navigator.goHome(HomeScreen.getInstance().navigator);
            waitForTitle("Home");
        }
    }

    @Test
    public void settingsPickTakesEffect() throws Exception {
        // The Settings command is looked up on the home form but handled by HomeScreen, which puts
        // SettingsScreen on screen.
        HomeScreen.getInstance().commandAction(command(page, "Settings"), null);
        assertTrue(AlertScreen.current instanceof SettingsScreen);
        SettingsScreen s = (SettingsScreen) AlertScreen.current;
        ChoiceItem quality = null;
        // Takes the item whose name equals UserSettings.IMAGE_QUALITY; if several matched, the
        // last would be kept.
        for (int i = 0; i < s.items.size(); i++) {
            if (UserSettings.IMAGE_QUALITY.equals(((FormItem) s.items.elementAt(i)).getName())) {
                quality = (ChoiceItem) s.items.elementAt(i);
            }
        }
        // Activation replaces the current screen with a ChoicePopup; picking its third entry
        // returns to the settings screen.
        quality.activate();
        ChoicePopup popup = (ChoicePopup) AlertScreen.current;
        popup.onItemSelected((FormItem) popup.items.elementAt(2));
        assertTrue(AlertScreen.current == s);
        // The pick takes effect at once in QualitySetting.selected and is saved as the string "2"
        // in Prefs.
        assertEquals(2, QualitySetting.selected);
        assertEquals("2", Prefs.get(UserSettings.IMAGE_QUALITY));
        // Puts the home navigator's page back on screen for the tests that follow.
        HomeScreen.getInstance().navigator.display();
    }

    @Test
    public void uploadsShowSuccessAndFailure() throws Exception {
        page.navigateTo(item(CommandItem.class, "Upload sample.jpg"));
        EmulatorHarness.waitFor(() -> "Photo uploaded.".equals(EmulatorHarness.message()), 15000);
        assertEquals(5, Server.lastUpload().length);
        page.alert = null;
        // missing.png was never written to the temp file system, so this upload ends in the "no
        // such file" message.
        page.navigateTo(item(CommandItem.class, "Upload missing.png"));
        EmulatorHarness.waitFor(() -> "Upload failed: no such file.".equals(EmulatorHarness.message()), 15000);
        page.alert = null;
    }

    @Test
    public void pageParsedIntoItemsGroupsAndFields() throws Exception {
        // Page layout: a count byte, here 3, then that many tag-and-block fields (title, URL, and
        // field 6 set to 1, which makes the page cacheable). Each item follows as a type byte, a
        // field count byte and that many fields.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        field(out, 1, "T");
        field(out, 2, "/p");
        field(out, 6, new byte[] {1});
        out.write(11); out.write(0); // a toolbar first: the items after it are read too
        out.write(1); out.write(1); field(out, 1, "plain");
        // Type 3 with a text and field 8 set to 1 opens a group: the next item, "inside", becomes
        // its child instead of a page item.
        out.write(3); out.write(2); field(out, 2, "group"); field(out, 8, new byte[] {1});
        out.write(1); out.write(2); field(out, 1, "inside"); field(out, 80, "/in");
        out.write(3); out.write(1); field(out, 2, "ends the group");
        // An unknown type still consumes its one field, so the field item after it is read in
        // place.
        out.write(99); out.write(1); field(out, 1, "unknown");
        // Type 5 with a name and a value becomes an input field, also listed in inputFields under
        // the name q.
        out.write(5); out.write(2); field(out, 1, "q"); field(out, 2, "v");
        BrowserForm f = new BrowserForm(new Navigator());
        f.loadFromBytes(out.toByteArray(), true);
        assertEquals("T", f.getTitle());
        assertEquals("/p", f.pageUrl);
        assertTrue(f.isCacheable());
        assertEquals(4, f.items.size()); // toolbar, plain, the group, the field; the closing MessageItem is dropped
        assertNotNull(f.getToolbar());
        MessageItem group = (MessageItem) f.items.elementAt(2);
        assertEquals("inside", ((TextItem) group.children.firstElement()).text);
        assertEquals("q", ((FormItem) f.inputFields.firstElement()).getName());
        // A path that already starts with / comes back unchanged against the page URL /p.
        assertEquals("/in", f.resolveUrl("/in"));
    }

    @Test
    public void formWritesEnvelopeAndOnlyItsOwnCheckedFields() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Field 82 gives each item's form id: q and the box belong to form f, other to form g, and
        // the Go button (href /go, method POST) to f.
        out.write(5); out.write(3); field(out, 1, "q"); field(out, 2, "hi"); field(out, 82, "f");
        out.write(7); out.write(2); field(out, 1, "box"); field(out, 82, "f");
        out.write(5); out.write(3); field(out, 1, "other"); field(out, 2, "x"); field(out, 82, "g");
        out.write(6); out.write(5); field(out, 2, "Go"); field(out, 3, new byte[] {1}); field(out, 4, "POST"); field(out, 80, "/go"); field(out, 82, "f");
        // This local page shadows the static home form, so the test works on a fresh Navigator's
        // form and never touches the logged-in screen.
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write(1); field(page, 1, "F");
        page.write(out.toByteArray());
        Navigator n = new Navigator();
        BrowserForm f = (BrowserForm) n.page;
        f.loadFromBytes(page.toByteArray(), true);
        f.setLocation("/here");
        FormButton go = (FormButton) f.items.lastElement();
        // Copying the button's href, method and form id and selecting it prepares the same state
        // that pressing it would, before submit writes the request.
        f.submitUrl = go.getHref();
        f.submitMethod = go.getMethod();
        f.submitFormId = go.getFormId();
        f.selectedItem = go;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        f.submit(sent);
        // The request reads as: URL with an unsigned-short length, method with an unsigned-byte
        // length, a count of header fields (6 here), each skipped as a tag byte plus short-length
        // block, then name and value records until the end.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(sent.toByteArray()));
        assertEquals("/go", new String(block(in, in.readUnsignedShort()), "UTF-8"));
        assertEquals("POST", new String(block(in, in.readUnsignedByte()), "UTF-8"));
        int fields = in.readUnsignedByte();
        assertEquals(6, fields);
        for (int i = 0; i < fields; i++) {
            in.readUnsignedByte();
            block(in, in.readUnsignedShort());
        }
        ArrayList<String> records = new ArrayList<>();
        while (in.available() > 0) {
            String name = new String(block(in, in.readUnsignedShort()), "UTF-8");
            records.add(name + "=" + new String(block(in, in.readInt()), "UTF-8"));
        }
        // Sorting fixes the order for the comparison; the empty name is the button's own record,
        // valued Go.
        Collections.sort(records);
        assertEquals("[=Go, q=hi]", records.toString()); // the unchecked box and the other form's field stay out
        // Submitting clears selectedItem.
        assertNull(f.selectedItem);
        StringBuffer query = new StringBuffer("?");
        new BrowserForm(new Navigator()).appendFormData(query); // a GET with nothing to send
        assertEquals("?", query.toString());
    }

    @Test
    public void zLogoutConfirmedReturnsToConnectScreen() throws Exception {
        // Logout is asked through HomeScreen and confirmed with the left key; the app must then be
        // back on ConnectScreen and no longer logged in.
        HomeScreen.getInstance().commandAction(command(page, "Logout"), null);
        assertTrue(Popups.dialog.isOpen());
        EmulatorHarness.key(LEFT); // Yes
        EmulatorHarness.waitFor(() -> AlertScreen.current instanceof ConnectScreen, 5000);
        assertFalse(MORANGE.instance.loggedIn);
    }

    /**
     * Writes the tag byte and then the value as a Dialogs block; a String goes through
     * StringUtil.toBytes, and any other value must be a byte array or the cast throws.
     */
    private static void field(ByteArrayOutputStream out, int tag, Object v) throws Exception {
        out.write(tag);
        Dialogs.writeBlock(out, v instanceof String ? StringUtil.toBytes((String) v) : (byte[]) v);
    }

    /**
     * readFully throws EOFException if fewer than len bytes remain, which fails the test instead
     * of returning a short array.
     */
    private static byte[] block(DataInputStream in, int len) throws Exception {
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    /** The stand-in's page side, reached through the hub. */
    private static final class Server {
        /**
         * The returned event's id is what remove takes later.
         */
        static stub.server.Pages.Event addEvent(String user, String title, String kind) {
            return EmulatorHarness.hub.pages.addEvent(user, title, kind);
        }

        static void remove(String user, int id) {
            EmulatorHarness.hub.pages.removeEvents(user, Collections.singletonList(id));
        }

        /**
         * Returns the data of the most recent upload; with no uploads, get(-1) throws.
         */
        static byte[] lastUpload() {
            java.util.List<stub.server.Pages.Upload> u = EmulatorHarness.hub.pages.uploads;
            return u.get(u.size() - 1).data;
        }
    }
}
