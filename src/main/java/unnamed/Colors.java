/*
 * Shared RGB colors for text, selection, focus and boxes; static but not final, so other code may
 * reassign them.
 */
package unnamed;

public final class Colors {
    public static int TEXT = 0x000000;
    public static int SELECTED_TEXT = 0xFFFFFF;
    public static int BOX = 0xFF8C1A;
    public static int BOX_BG = 0xDDDDDD;
    public static int BOX_BORDER = 0xC05F00;
    public static int BOX_FILL = 0xFFB366;
    public static int SHADOW = 0xC05F00;
    public static int FOCUS = 0xFFE0C0;
}
