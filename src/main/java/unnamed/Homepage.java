/*
 * Tab content for a homepage page with an icon. The constructor takes the icon from ImageCache;
 * when it is not cached, it queues a request tagged with a fresh request id and registers itself
 * as listener for that tag. onIconLoaded stores the image and updates the active tab item when
 * that item shows this content. Until then, a placeholder thumbnail is returned.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Homepage implements TabContent, ResponseHandler {

	public Page page;
	public String iconUrl;
	private Image icon;
	public PageInfo info;


	public Homepage(String pageUrl, Page page, String iconUrl) {
		this.page = page;
		this.iconUrl = iconUrl;
		this.icon = ImageCache.get(iconUrl);

		if (this.icon == null) {
			fetchIcon();
		}

		return;
	}



	public final Image getIcon() {

		if (this.icon == null) {
			return Thumbnails.get(Thumbnails.PLACEHOLDER);
		}

		return this.icon;
	}



	private void fetchIcon() {

		if (TextUtil.isEmpty(this.iconUrl)) {
			return;
		}

		String tag = Dialogs.createRequestId();
		Vector params = new Vector();
		params.addElement("");
		params.addElement(new Byte((byte) 10));
		params.addElement(new Argument(this.iconUrl, 16, 0));
		MORANGE.log("FWPPI: " + this.iconUrl + " " + tag);
		RequestQueue.getInstance().addListener(tag, this);
		RequestQueue.getInstance();
		RequestQueue.send("", (byte) 9, params, tag, 0, null, false);

		return;
	}



	public final void onIconLoaded(Vector result) {
		// The first element is dropped, and the image is read from index 1 of what remains, so the
		// result needs at least three elements.
		result.removeElementAt(0);

		if (result.size() < 2) {
			return;
		}

		this.icon = (Image) result.elementAt(1);
		TabManager.getInstance();
		MessageItem tabItem;

		if ((tabItem = TabManager.activeItem) != null) {

			if (tabItem.getContent() == this) {
				tabItem.setIcon(this.icon);
			}
		}

		AlertScreen.current.refresh();
	}



	public final void onStart() {
		TabManager.getInstance().show(this);
	}



	public final void onStop() {
		TabManager.getInstance().show(this);

		return;
	}



	/**
	 * The title is empty until info is set.
	 */
	public final String getTitle() {

		if (this.info == null) {
			return "";
		}

		return this.info.title;
	}



	public final Image getImage() {
		return getIcon();
	}


}
