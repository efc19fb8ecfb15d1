package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Font;

/** The local settings: each pick (an entry index) is kept in Prefs under the setting's name and applied at once. */
public final class UserSettings {
    public static final String CLOCK = "$:CLOCK", VOLUME = "$:VOLUME", FONT_SIZE = "$:FONT_SIZE", IMAGE_QUALITY = "$:IMAGE_QUALITY";
    private static final int[] VOLUMES = { 0, 33, 66, 100 };
    private static final int[] FONT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

    /** Whether the clock shows in the soft-key bar. */
    public static boolean clockOn = true;

    /** 1: pages show "Loading" also while offline; 0: only while connected. */
    public int loadingHint = 1;

    /** The stored pick of a setting, or def. */
    public static int get(String name, int def) {
        return StringUtil.parseInt(Prefs.get(name), 10, def);
    }

    public static void save(ChoiceItem item) {
        Prefs.set(item.getName(), String.valueOf(item.selectedIndex));
    }

    /** Applies the stored picks (at start). */
    public static void load() {
        setClock(get(CLOCK, 0));
        setVolume(get(VOLUME, 3));
        setFontSize(get(FONT_SIZE, 1));
    }

    public static void applyClock(ChoiceItem item) {
        save(item);
        setClock(item.selectedIndex);
    }

    public static void applyVolume(ChoiceItem item) {
        save(item);
        setVolume(item.selectedIndex);
    }

    public static void applyFontSize(ChoiceItem item) {
        save(item);
        setFontSize(item.selectedIndex);
    }

    /** 0 = on, 1 = off. */
    private static void setClock(int i) {
        clockOn = i != 1;
        MORANGE.instance.clockText = clockOn ? TimeFormatter.format(System.currentTimeMillis()) : "";
        AlertScreen.refresh();
    }

    /** 0 = off, 1 = low, 2 = medium, 3 = high. */
    private static void setVolume(int i) {
        MORANGE.alertVolume = VOLUMES[Math.max(0, Math.min(i, VOLUMES.length - 1))];
        MORANGE.alertSound = MORANGE.alertVolume > 0;
    }

    /** 0 = small, 1 = medium, 2 = large: the font of the forms. */
    private static void setFontSize(int i) {
        AlertScreen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[Math.max(0, Math.min(i, FONT_SIZES.length - 1))]);
        AlertScreen.lineHeight = AlertScreen.font.getHeight();
        ItemForm.invalidateLayout();
    }
}
