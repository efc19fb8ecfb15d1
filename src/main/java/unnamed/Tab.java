package unnamed;

import javax.microedition.lcdui.Image;

/** One tab of a TabBar: its title, the page URL it shows and the Navigator that loads that page. */
public final class Tab {
    public String title, url, iconUrl;
    public Image icon;
    /** Never null, and its page is never null. */
    public Navigator navigator = new Navigator();
    /** 0 = seen, 1 = has something new. */
    public byte state;

    public Tab(String title, String url, String iconUrl) {
        this.title = title;
        this.url = url;
        this.iconUrl = iconUrl;
    }

    public final void setState(byte state) {
        this.state = state;
        ItemForm.refresh();
    }

    /** Loads the tab's page the first time it is shown. */
    public final void open() {
        if (((ItemForm) this.navigator.page).items.isEmpty() && !this.navigator.isLoading() && !StringUtil.isEmpty(this.url)) {
            this.navigator.load(this.url, null, this.navigator.page, null, false, false);
        }
    }
}
