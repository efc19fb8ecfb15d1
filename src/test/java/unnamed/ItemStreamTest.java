/*
 * Reads a hand-built byte stream of page items through FormItem.read, one call per item against an
 * ItemForm, then adds the items to that form, paints it to an off-screen image and checks the
 * positions, widths and one pixel that result. The @BeforeClass starts the headless emulator and
 * creates MORANGE only when no instance exists yet, so it can share a JVM with tests that already
 * did, and fixes the 176 by 208 screen that the layout checks assume.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The four page items through their stream format, laid out and painted in an ItemForm. */
public class ItemStreamTest {
    @BeforeClass
    public static void emulator() {
        if (MORANGE.instance == null) {
            Headless.main(new String[0]);
            new MORANGE();
        }
        // Matches the 176x208 image painted below, so layout and image agree.
        AlertScreen.screenWidth = AlertScreen.screenWidth = 176;
        AlertScreen.screenHeight = AlertScreen.screenHeight = 208;
    }

    private static void field(ByteArrayOutputStream out, int tag, byte[] data) throws Exception {
        out.write(tag);
        Dialogs.writeBlock(out, data);
    }

    private static byte[] s(String v) {
        return StringUtil.toBytes(v);
    }

    @Test
    public void itemsReadLaidOutAndPainted() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        // Choice entries: a count of 2, then length-prefixed values, labels and one PNG, closed by
        // writeInt 0; the choice reads them as v1/One and v2/Two.
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        Dialogs.writeInt(entries, 2);
        Dialogs.writeBytes(entries, s("v1"));
        Dialogs.writeBytes(entries, s("One"));
        Dialogs.writeBytes(entries, png.toByteArray());
        Dialogs.writeBytes(entries, s("v2"));
        Dialogs.writeBytes(entries, s("Two"));
        Dialogs.writeInt(entries, 0);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Type 4 with three fields becomes a LineItem: field 1 set to 1 shows up as getExtra 1,
        // and the four bytes of field 3 are what the final pixel check expects to see painted as
        // 0xff0000.
        out.write(4); out.write(3);
        field(out, 1, new byte[] {1}); field(out, 2, new byte[] {1}); field(out, 3, new byte[] {0, (byte) 0xff, 0, 0});
        // Type 99 is unknown: its one field is still consumed and read returns null for it, which
        // keeps the next item aligned and gives five results.
        out.write(99); out.write(1);
        field(out, 1, s("unknown type"));
        out.write(7); out.write(4);
        field(out, 1, s("agree")); field(out, 2, s("I agree")); field(out, 3, new byte[] {1}); field(out, 4, s("yes"));
        out.write(8); out.write(4);
        // Field 4 set to 1 selects the second entry, so the choice submits v2 and shows Two.
        field(out, 1, s("pick")); field(out, 2, s("Pick")); field(out, 4, new byte[] {1}); field(out, 5, entries.toByteArray());
        out.write(9); out.write(4);
        // The text carries markup: getText yields Go, and the drawn width stays below the width of
        // the raw string.
        field(out, 1, s("go")); field(out, 2, s("<b>Go</b>")); field(out, 4, s("GET")); field(out, 80, s("/next"));

        ItemForm form = new ItemForm("Items", null, true);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        Vector read = new Vector();
        while (in.available() > 0) {
            // Each call consumes exactly one item's bytes, so the loop stops at the end of the
            // stream.
            read.addElement(FormItem.read(form, in));
        }
        assertEquals(5, read.size());
        LineItem line = (LineItem) read.elementAt(0);
        assertNull(read.elementAt(1));
        CheckBoxField box = (CheckBoxField) read.elementAt(2);
        ChoiceItem choice = (ChoiceItem) read.elementAt(3);
        CommandItem button = (CommandItem) read.elementAt(4);
        assertEquals(1, line.getExtra());
        assertEquals("agree", box.getName());
        assertEquals("I agree", box.getProperty("text"));
        assertEquals("yes", box.getSubmitValue());
        assertEquals("v2", choice.getSubmitValue());
        assertEquals("Two", choice.getProperty("selectedText"));
        assertEquals("Go", button.getText());
        assertEquals("GET", button.getMethod());
        assertEquals("/next", button.getHref());
        // A copy takes the new name but keeps the checkbox text.
        assertEquals("copy", box.copy("copy").getName());
        assertEquals("I agree", box.copy("copy").getProperty("text"));

        for (int i = 0; i < read.size(); i++) {
            // The null from the unknown type is left out of the form.
            if (read.elementAt(i) != null) {
                form.addItem((FormItem) read.elementAt(i));
            }
        }
        Image screen = Image.createImage(176, 208);
        // Positions and line width are set by the layout done while painting, so the checks come
        // after this call.
        form.paint(screen.getGraphics());
        assertTrue(line.getLineWidth() > 100);
        assertTrue(box.y >= line.y && choice.y > box.y && button.y > choice.y);
        assertTrue(button.getTextWidth() < Font.getDefaultFont().stringWidth("<b>Go</b>"));
        int[] px = new int[1];
        // Samples a point 20 pixels into the line, offset past the title font height and shifted
        // by the form's scroll, where the line's colour is drawn.
        screen.getRGB(px, 0, 1, 2 + line.x + 20, 4 + Icons.titleFont.getHeight() + line.y - form.scrollY, 1, 1);
        assertEquals(0xff0000, px[0] & 0xffffff);
    }
}
