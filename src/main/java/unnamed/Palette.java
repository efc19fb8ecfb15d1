/*
 * A shared, mutable table of four 0xRRGGBB colour values.
 */
package unnamed;

public final class Palette {
    public static int[] blinkColors = { 0xFF6600, 0xFF9933, 0xFFCC66, 0xFF9933 };
}
