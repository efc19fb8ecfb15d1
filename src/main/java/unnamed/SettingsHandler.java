/*
 * Routes ChoiceItem changes by setting name to UserSettings or, for image quality, to a registered
 * web interface, then refreshes the current screen if it is an ItemForm.
 */
package unnamed;

public final class SettingsHandler extends ItemForm {

	public static SettingsHandler instance = new SettingsHandler();

	public final void onSettingChanged(FormItem item) {
		if (item instanceof ChoiceItem) {
			if (UserSettings.CLOCK.equals(item.getName())) {
				UserSettings.applyClock((ChoiceItem) item);
			}
			else if (UserSettings.VOLUME.equals(item.getName())) {
				UserSettings.applyVolume((ChoiceItem) item);
			}
			else if (UserSettings.FONT_SIZE.equals(item.getName())) {
				UserSettings.applyFontSize((ChoiceItem) item);
			}
			else if (UserSettings.IMAGE_QUALITY.equals(item.getName())) {
				WebInterface web = null;
				if ((web = (WebInterface) ServiceRegistry.lookup("WebInterface")) != null) {
					web.applyImageQuality((ChoiceItem) item);
				}
			}
			else {
				// Unknown names return before the refresh; items that are not ChoiceItems are
				// ignored entirely.
				return;
			}
			AlertScreen display = AlertScreen.current;
			if (display instanceof ItemForm) {
				((ItemForm) display).refresh();
			}
		}
	}
}
