package unnamed;

public final class SettingsHandler extends ItemForm {

	public static SettingsHandler instance = new SettingsHandler();

	public final void onSettingChanged(FormItem item) {
		if (item instanceof ChoiceItem) {
			if (item.getName() == "$:CLOCK") {
				UserSettings.applyClock((ChoiceItem) item);
			}
			else if (item.getName() == "$:VOLUME") {
				UserSettings.applyVolume((ChoiceItem) item);
			}
			else if (item.getName() == "$:FONT_SIZE") {
				UserSettings.applyFontSize((ChoiceItem) item);
			}
			else if (item.getName() == "$:IMAGE_QUALITY") {
				WebInterface web = null;
				if ((web = (WebInterface) ServiceRegistry.lookup("WebInterface")) != null) {
					web.applyImageQuality((ChoiceItem) item);
				}
			}
			else {
				return;
			}
			AlertScreen display = AlertScreen.instance.display;
			if (display instanceof ItemForm) {
				((ItemForm) display).update();
			}
		}
	}
}
