/*
 * Shared colour settings read by the drawing code, as packed RGB values for Graphics.setColor;
 * Toolbar, for one, fills its bar with barBackground. The fields are public, static and not final,
 * so any code can change them and the next paint uses the new value.
 */
package unnamed;

public final class Theme {
    public static int barBackground = 0xFF8C1A;
    public static int barForeground = 0xFFFFFF;
    public static int barShadowColor = 0x804000;
    public static int highlightColor = 0xFFB366;
    public static int highlightBorderColor = 0xC05F00;
    public static int messageBackground = 0xFFF4E0;
    public static int messageTextColor = 0x000000;
    public static int[] borderPattern = { 0x999999, 0xBBBBBB, 0xDDDDDD };
    public static int[] shadowColors = { 0x777777, 0xAAAAAA, 0xDDDDDD };
    public static int debugTextColor = 0x00FF00;
    public static int focusStart = 0xFFB366;
    public static int focusEnd = 0xFF8C1A;
    public static int focusTextColor = 0xFFFFFF;
    public static int splashBackgroundColor = -1;
    public static int splashTextColor = 0x333333;
}
