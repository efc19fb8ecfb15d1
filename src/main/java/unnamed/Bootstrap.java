package unnamed;

/** One-time setup of the page side: the image quality picked before, and the WebInterface service. */
public final class Bootstrap implements WebInterface {
    private static boolean done;

    public static synchronized void prepare() {
        if (done) {
            return;
        }
        done = true;
        QualitySetting.selected = Math.max(0, Math.min(UserSettings.get(UserSettings.IMAGE_QUALITY, 1), QualitySetting.codes.length - 1));
        ServiceRegistry.register("WebInterface", new Bootstrap());
        RequestQueue.getInstance();
    }

    /** Keeps the picked quality; the next page requests ask for it. */
    public final void applyImageQuality(ChoiceItem item) {
        UserSettings.save(item);
        QualitySetting.selected = Math.max(0, Math.min(item.selectedIndex, QualitySetting.codes.length - 1));
    }

    /** url resolved against base (a page's link made absolute). */
    public final String rewrite(String base, String url) {
        return ItemForm.resolve(base, url);
    }
}
