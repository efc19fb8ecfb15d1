/*
 * Drives the MIDlet in headless MicroEmulator, started with Debug set to true, over a temporary
 * phone file system holding two JPEGs and a text file under root c. The browser is the FileBrowser
 * that FileSupport.getFileImpl() returns; the tests move through it with open(), any() and
 * simulated keys, find rows by label with TransferTest.row, and read results from the debug
 * screen's log or from a FileCallback. Steps wait on screen state with EmulatorHarness.waitFor
 * because listings and previews appear after the key or command has returned.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Local files (the debug screen's File and a pick of bytes) and an SMS, in the app started from its JAD. */
public class FilesTest {
    /**
     * Key codes passed to EmulatorHarness.key for select and moving down.
     */
    private static final int FIRE = -5, DOWN = -2;
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("phone").toFile();
        new File(root, "c/Pictures").mkdirs();
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "c/Pictures/sample.jpg"));
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "c/Pictures/other.jpg"));
        // A file that is no picture, for the byte pick at the end.
        Files.write(new File(root, "c/notes.txt").toPath(), "text on the phone".getBytes(StandardCharsets.UTF_8));
        EmulatorHarness.start("Debug: false", "Debug: true");
        EmulatorHarness.fileSystem(root);
        EmulatorHarness.waitFor(() -> AlertScreen.current instanceof DebugScreen, 5000);
    }

    private static FileBrowser browser() {
        return (FileBrowser) FileSupport.getFileImpl();
    }

    /** Selects the row; a folder's row waits for the new listing. */
    private static void open(String row) throws Exception {
        // The last row before selecting is remembered; a folder or ".." replaces the listing, so
        // its disappearance shows the new one is in. Selecting a file waits for nothing here.
        EmulatorHarness.waitFor(() -> TransferTest.row(browser(), row) != null, 5000);
        Object last = browser().items.lastElement();
        browser().onItemSelected(TransferTest.row(browser(), row));
        if (row.endsWith("/") || row.equals("..")) {
            EmulatorHarness.waitFor(() -> !browser().items.contains(last), 5000);
        }
    }

    /** Picks "Any" in the type choice the browser opens first, and waits for the listing. */
    private static void any() throws Exception {
        EmulatorHarness.waitFor(() -> Popups.dialog.isOpen(), 5000);
        // last is null on an empty list; the wait then needs only a non-empty listing.
        Object last = browser().items.isEmpty() ? null : browser().items.lastElement();
        // Three DOWNs move from the first entry of the type choice to the fourth before FIRE picks
        // it.
        for (int i = 0; i < 3; i++) {
            EmulatorHarness.key(DOWN);
        }
        EmulatorHarness.key(FIRE);
        EmulatorHarness.waitFor(() -> !browser().items.isEmpty() && !browser().items.contains(last), 5000);
    }

    @Test
    public void browseFilterPreviewAndUseFiles() throws Exception {
        DebugScreen debug = MORANGE.instance.debugScreen;
        Vector menu = debug.getCommands();
        // Runs the command labelled "File" as the debug menu would.
        for (int i = 0; i < menu.size(); i++) {
            if (((Command) menu.elementAt(i)).getLabel().equals("File")) {
                debug.commandAction((Command) menu.elementAt(i), null);
            }
        }
        any();
        open("c/");
        open("Pictures/");
        // each row is drawn where it is laid out (the focused one's highlight there), the title below the alert strip
        EmulatorHarness.waitFor(() -> TransferTest.row(browser(), "sample.jpg") != null, 5000);
        // Two DOWNs leave the focus on sample.jpg, which the assertion checks.
        EmulatorHarness.key(DOWN);
        EmulatorHarness.key(DOWN);
        FormItem last = TransferTest.row(browser(), "sample.jpg");
        assertEquals(last, browser().selectedItem());
        // An alert is shown while painting so the alert strip occupies the top of the screen.
        AlertItem alert = new AlertItem() {
            public void dismiss() {
            }

            public String getText() {
                return "alert";
            }

            public Image getImage() {
                return null;
            }
        };
        AlertBar.getInstance().addAlert(alert, "alert", false);
        Image shot = Image.createImage(AlertScreen.screenWidth, AlertScreen.screenHeight);
        browser().paint(shot.getGraphics());
        // The view's top edge on screen: screen height minus footer and view height; a row is at
        // top + y - scrollY.
        int top = AlertScreen.screenHeight - browser().getFooterHeight() - browser().getViewHeight();
        AlertBar.getInstance().removeAlert(alert);
        // Covers the top smallFont-height rows of pixels; any pixel in the bar's foreground colour
        // there means the title was drawn into the alert strip.
        int[] px = new int[AlertScreen.screenWidth * Icons.smallFont.getHeight()];
        shot.getRGB(px, 0, AlertScreen.screenWidth, 0, 0, AlertScreen.screenWidth, Icons.smallFont.getHeight());
        for (int i = 0; i < px.length; i++) {
            assertTrue("title text under the alert strip", (px[i] & 0xffffff) != Theme.barForeground);
        }
        // One pixel 12 px from the right edge and 1 px into the focused row must be the highlight
        // colour.
        shot.getRGB(px, 0, 1, AlertScreen.screenWidth - 12, top + last.y - browser().scrollY + 1, 1, 1);
        assertEquals(Theme.highlightColor, px[0] & 0xffffff);
        open("..");
        open("Pictures/");
        EmulatorHarness.waitFor(() -> TransferTest.row(browser(), "other.jpg") != null, 5000);
        // Typing S, A, M filters the listing: other.jpg is hidden and sample.jpg stays.
        for (char c : "SAM".toCharArray()) {
            EmulatorHarness.key(c);
        }
        assertTrue(TransferTest.row(browser(), "other.jpg").hidden);
        assertTrue(!TransferTest.row(browser(), "sample.jpg").hidden);
        open("sample.jpg");
        // The preview counts as finished when its last item is a SpacerItem of kind 2.
        EmulatorHarness.waitFor(() -> AlertScreen.current != browser()
                && ((ItemForm) AlertScreen.current).items.lastElement() instanceof SpacerItem
                && ((SpacerItem) ((ItemForm) AlertScreen.current).items.lastElement()).kind == 2, 5000); // the preview's end
        ItemForm preview = (ItemForm) AlertScreen.current;
        ImageItem picture = null;
        for (int i = 0; i < preview.items.size(); i++) {
            if (preview.items.elementAt(i) instanceof ImageItem) {
                picture = (ImageItem) preview.items.elementAt(i);
            }
        }
        assertNotNull(picture);
        // The 600 px image must be scaled to fit the screen width less 12.
        assertTrue(picture.image.getWidth() <= ItemForm.getScreenWidth() - 12);
        preview.commandAction((Command) preview.commands.elementAt(0), null); // Use file
        assertEquals(debug, AlertScreen.current);
        String log = "";
        for (int i = 0; i < debug.items.size(); i++) {
            log += ((InputBox) debug.items.elementAt(i)).text + "\n";
        }
        // Using the file returns to the debug screen, whose log lines must give the name and the
        // file's length on disk.
        assertTrue(log, log.contains("Filename: sample.jpg\n") && log.contains("FileBytes: " + new File(root, "c/Pictures/sample.jpg").length() + "\n"));

        // a pick of bytes gets the file's own bytes, also when it is no picture
        final byte[][] got = new byte[1][];
        // Only onDataReceived records anything; the other methods return nothing the test uses.
        FileCallback pick = new FileCallback() {
            public void onDataReceived(String name, byte[] data) {
                got[0] = data;
            }

            public void onResult(String url, String name, byte code) {
            }

            public byte[] readChunk(int offset, int max, Object lock, int[] total) {
                return null;
            }

            public byte onUploadSlice(String key, String md5, String fileName, int size, int offset, byte[] slice, Object lock) {
                return 0;
            }

            public void onFilePicked(String url, String name, int size, long modified) {
            }
        };
        // the picture chooser (Send a picture): a picture has the focus, FIRE opens its preview, "Loading..." goes
        browser().pickFile(pick, null, 1);
        EmulatorHarness.waitFor(() -> browser().selectedItem() instanceof ImageItem && browser().status == null, 5000);
        EmulatorHarness.key(FIRE);
        EmulatorHarness.waitFor(() -> AlertScreen.current != browser()
                && ((ItemForm) AlertScreen.current).items.lastElement() instanceof SpacerItem
                && ((SpacerItem) ((ItemForm) AlertScreen.current).items.lastElement()).kind == 2, 5000);
        preview = (ItemForm) AlertScreen.current;
        assertNull(preview.status);
        preview.commandAction((Command) preview.commands.elementAt(0), null);
        assertNotNull(got[0]);

        // The browser reopens in Pictures here, so ".." leads to c, where notes.txt is; the bytes
        // must equal the file's exactly.
        browser().pickFile(pick, null, 0);
        any();
        open("..");
        open("notes.txt");
        // For a text file the last item need only be a SpacerItem, without the kind check used for
        // pictures.
        EmulatorHarness.waitFor(() -> AlertScreen.current != browser()
                && ((ItemForm) AlertScreen.current).items.lastElement() instanceof SpacerItem, 5000);
        preview = (ItemForm) AlertScreen.current;
        preview.commandAction((Command) preview.commands.elementAt(0), null);
        assertArrayEquals("text on the phone".getBytes(StandardCharsets.UTF_8), got[0]);
    }

    @Test
    public void smsLinkReachesTheStandIn() throws Exception {
        File log = File.createTempFile("sms", ".log");
        // The stub.sms property points the sent SMS at this log; the %20 in the link must come out
        // as a space in the single logged line.
        System.setProperty("stub.sms", log.getPath());
        ((ItemForm) AlertScreen.current).openLink("sms:+15551234?body=Hello%20Bob");
        assertEquals("SMS to +15551234: Hello Bob\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }
}
