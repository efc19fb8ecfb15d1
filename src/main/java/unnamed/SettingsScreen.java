/*
 * Builds a settings form of four drop-downs whose selections start from UserSettings, and forwards
 * every change to SettingsHandler before ItemForm's own handling.
 */
package unnamed;

/** The local settings form: drop-downs for clock, alert volume, font size and image quality, applied through SettingsHandler. */
public final class SettingsScreen extends ItemForm {

    public SettingsScreen() {
        super(Strings.get("Settings"), null, true);
        add(UserSettings.CLOCK, "Clock", new String[] { "On", "Off" }, 0);
        add(UserSettings.VOLUME, "Volume", new String[] { "Off", "Low", "Medium", "High" }, 3);
        add(UserSettings.FONT_SIZE, "Font size", new String[] { "Small", "Medium", "Large" }, 1);
        add(UserSettings.IMAGE_QUALITY, "Image quality", new String[] { "Low", "Medium", "High" }, 1);
    }

    private void add(String name, String label, String[] entries, int def) {
        // Translates the labels in place, so each call needs its own fresh array.
        for (int i = 0; i < entries.length; i++) {
            entries[i] = Strings.get(entries[i]);
        }
        // def goes to UserSettings.get as the default index, and the item is named by its settings
        // key.
        ChoiceItem item = new ChoiceItem(this, Strings.get(label), null, entries, null, UserSettings.get(name, def));
        item.setName(name);
        addItem(item);
    }

    public final void itemChanged(FormItem item) {
        // The handler sees the change before ItemForm's itemChanged runs.
        SettingsHandler.instance.onSettingChanged(item);
        super.itemChanged(item);
    }
}
