/*
 * Singleton home form that builds a Navigator, attaches its menu commands and registers itself
 * both as the handler for VectorPayload service messages and as an application listener. Refresh,
 * settings, logout and exit are handled here; logout and exit first go through a confirmation
 * dialog whose answer returns as a MenuCommand, and all other commands are forwarded to the
 * navigator's page. loadHome starts a homepage load, and onHomepageLoaded stores the raw bytes per
 * account for showStoredHomepage to reuse. Notification messages of types 101 to 103 add, remove
 * or alert on items in the tab page that already holds a non-zero extra item, or in the root page
 * when no tab does.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class HomeScreen extends ItemForm implements HomepageListener, CommandTarget, ValueCodec, AppListener {

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static HomeScreen instance;
	private Command refreshCommand;
	private Command separatorCommand;
	private Command settingsCommand;
	private Command logoutCommand;
	private Command exitCommand;


	public Navigator navigator;
	/**
	 * Set by refreshHome when the root page has no items yet; onHomepageLoaded clears it and
	 * displays the navigator once data arrives.
	 */
	private boolean refreshPending = false;
	/**
	 * Makes applyHomeDefaults restore the saved tab only once per instance.
	 */
	private boolean defaultsApplied = false;
	/**
	 * Previous tab bar, kept so that a reloaded page can copy its tab state and selection.
	 */
	private TabBar lastTabBar = null;

	/**
	 * Static, so it is shared across instances; addNotification keeps at most one MessageItem per
	 * id here by removing the older one before adding.
	 */
	private static Vector notifiedEvents = new Vector();


	private HomeScreen() {
		super(Localizer.appName, null, false);

		Image icon;

		if (((icon = Icons.get(Icons.HOME)) != null) && (icon != Icons.EMPTY)) {
			setIcon(icon);
		}

		this.refreshCommand = new MenuCommand("Refresh", Command.SCREEN, 0);
		this.settingsCommand = new MenuCommand("Settings", Command.SCREEN, 1);
		this.separatorCommand = new MenuCommand("-", Command.SCREEN, 900);

		new MenuCommand("Go offline", Command.SCREEN, 909);
		new MenuCommand("Go online", Command.SCREEN, 909);
		this.logoutCommand = new MenuCommand("Logout", Command.SCREEN, 910);
		this.exitCommand = new MenuCommand("Exit", Command.SCREEN, 1000);

		Bootstrap.prepare();
		this.navigator = new Navigator();
		this.navigator.setOwner(this);

		Screen.setCurrent((AlertScreen) this.navigator.page);
		this.navigator.setCurrentPage(this.navigator.page);

		Vector cmds = new Vector();
		addCommand(cmds, this.refreshCommand);
		addCommand(cmds, this.settingsCommand);
		addCommand(cmds, this.separatorCommand);
		addCommand(cmds, this.logoutCommand);
		addCommand(cmds, this.exitCommand);
		// Targets this object, so the commands arrive in commandAction.
		this.navigator.setCommands(cmds, this, true);
		// Messages for this service are decoded by readValue and dispatched by storeValue.
		MORANGE.instance.connection.handlers.register(VectorPayload.service, this);
		MORANGE.instance.addListener(this);

		return;
	}



	public synchronized static HomeScreen getInstance() {

		if (instance == null) {
			instance = new HomeScreen();
		}

		return instance;
	}



	/**
	 * Direct commands are matched first; a dialog answer arrives as a MenuCommand and is checked
	 * next; anything unmatched goes to the current page.
	 */
	public final void commandAction(Command cmd, Displayable disp) {

		if (cmd == this.refreshCommand) {
			loadHome(true);

			return;
		} else if (cmd == this.settingsCommand) {

			if (MORANGE.instance.webSettings && MORANGE.isConnected()) {
				super.openLink(Urls.settings);
			} else {
				new SettingsScreen().show();
			}

			return;
		} else if (cmd == logoutCommand) {

			// The branch below expects the answer as a MenuCommand whose baseCommand is
			// logoutCommand and whose code is 1 or 2.
			Popups.dialog.confirm(Localizer.get("Confirm to logout?"), 12, logoutCommand, this);

			return;
		} else if (cmd == exitCommand) {

			Popups.dialog.confirm(Localizer.get("Confirm to exit?"), 12, exitCommand, this);

			return;
		} else if (cmd instanceof MenuCommand) {
			MenuCommand menuCmd = (MenuCommand) cmd;

			// Codes 1 and 2 both carry out the confirmed action; any other code falls through and
			// the command goes to the page.
			if ((menuCmd.code == 1) || (menuCmd.code == 2)) {

				if (menuCmd.baseCommand == this.logoutCommand) {
					MORANGE.instance.logout();
				} else if (menuCmd.baseCommand == this.exitCommand) {
					MORANGE.instance.destroyApp(true);
				} else {
					this.navigator.page.commandAction(cmd, disp);
				}

				return;
			}
		}

		this.navigator.page.commandAction(cmd, disp);

		return;
	}



	public final void onShow() {
		refreshHome();

		return;
	}



	/**
	 * Chooses one of three paths: when not logged in and the connection state is 0, the connect
	 * screen is shown; when the root page is still empty, the splash screen waits and
	 * refreshPending is set; otherwise the navigator is displayed.
	 */
	public final void refreshHome() {
		boolean loadNeeded = false;

		if (!MORANGE.instance.loggedIn) {

			if (MORANGE.instance.connection.state == 0) {
				loadNeeded = true;
			}
		}

		if (loadNeeded) {
			ConnectScreen.getInstance().show();
		} else if (((ItemForm) this.navigator.page).items.isEmpty()) {
			SplashScreen.getInstance().setLoading(false);
			SplashScreen.getInstance().setNext(null);
			this.refreshPending = true;
		} else {
			this.navigator.display();
		}

		return;
	}



	/**
	 * Selects the tab index stored under "HLFI" (default "0"), which saveSelectedTab writes; a
	 * non-numeric stored value makes Integer.parseInt throw. The selected tab's state is reset to
	 * 0 only when the page is visible and the screen is in the foreground.
	 */
	private void applyHomeDefaults() {

		if (!this.defaultsApplied) {
			TabBar tabBar = this.navigator.page.getTabBar();

			if (tabBar != null) {
				tabBar.select(Integer.parseInt(Prefs.get("HLFI", "0")));

				if (this.navigator.page.isVisible() && AlertScreen.current.isForeground()) {
					tabBar.getSelected().setState((byte) 0);
				}
			}

			this.defaultsApplied = true;
		}

		return;
	}



	/**
	 * The storage key "homepage" plus accountId is the same key that showStoredHomepage reads. A
	 * null page still gets its data cached and the pending display done before the early return.
	 */
	public final void onHomepageLoaded(Page newPage, byte[] data) {

		// Cache homepage data.
		if (data != null) {
			Storage.write("homepage" + MORANGE.instance.accountId, data);
		}

		// Show the page that was waiting for data.
		if (this.refreshPending) {
			this.refreshPending = false;
			this.navigator.display();
			SplashScreen.getInstance().setLoading(true);
		}

		if (newPage == null) {
			return;
		}

		// Restore tab selections on refresh.
		TabBar newTabBar = newPage.getTabBar();

		// On the first load lastTabBar is null and nothing is copied, so the saved selection from
		// applyHomeDefaults is used instead; on later loads the previous tabs and their selected
		// index are carried over.
		if ((this.lastTabBar != null) && (newTabBar != null)) {
			newTabBar.copyFrom(this.lastTabBar);
			newTabBar.select(this.lastTabBar.selectedIndex);
		}

		this.lastTabBar = newTabBar;

		// Apply the saved tab selection once.
		applyHomeDefaults();
		StatusBar.getInstance().setMessage(null);

		return;
	}



	public final void onSelect(String token) {

		return;
	}



	/**
	 * Resets the navigator and turns caching off before loading. The last argument is true when
	 * the load is forced or the page is empty, so loadHome(false) on a page that has items passes
	 * false for both.
	 */
	public final void loadHome(boolean forceRefresh) {
		this.navigator.reset();
		this.navigator.setUrl(Urls.home);
		this.navigator.setUseCache(false);
		navigator.load(Urls.home, null, navigator.page, null, forceRefresh, forceRefresh || ((ItemForm) navigator.page).items.isEmpty());

		return;
	}



	public final void onRefreshRequest() {
		loadHome(false);

		return;
	}



	/**
	 * Seeds PageCache from storage when the home URL is missing, then turns caching on only for
	 * this open so that later loads go to the network.
	 */
	public final void showStoredHomepage() {
		String url = Urls.home;

		if (!PageCache.contains(url)) {

			byte[] storedPage = Storage.read("homepage" + MORANGE.instance.accountId);

			if (storedPage != null) {
				MORANGE.log("RHFS");
				PageCache.put("0", url, storedPage);
			}
		}

		this.navigator.setUseCache(true);
		this.navigator.open(null, Urls.home, 0, null);
		this.navigator.setUseCache(false);

		return;
	}



	public final void onHide() {

		return;
	}



	/**
	 * When the home page has tabs, this returns the selected tab's page instead of the root page.
	 */
	public final Page getCurrentPage() {
		TabBar tabBar = this.navigator.page.getTabBar();

		if (tabBar != null) {
			return (tabBar.getSelected().navigator.page);
		} else {
			return this.navigator.page;
		}
	}



	// Finds the tab whose page holds an item with a non-zero extra value.
	private Tab findNotifyingPage() {
		// Tabs are scanned in order, and each page's items are locked while they are checked, so
		// the first matching tab is returned.
		TabBar tabBar;

		if ((tabBar = this.navigator.page.getTabBar()) == null) {
			return null;
		}

		for (int i = 0; i < tabBar.tabs.size(); i++) {
			Tab tab = (Tab) tabBar.tabs.elementAt(i);
			Page page = tab.navigator.page;
			Vector pageItems;

			synchronized (pageItems = ((ItemForm) page).items) {

				for (int j = 0; j < pageItems.size(); j++) {
					FormItem pageItem = (FormItem) pageItems.elementAt(j);

					if ((pageItem instanceof ExtraItem)
							&& (((ExtraItem) pageItem).getExtra() != 0)) {
						return tab;
					}
				}
			}
		}

		return null;
	}



	/**
	 * Adds every ExtraItem in the list, and the last MessageItem seen becomes the message bar
	 * entry. The alert fires only when at least one ExtraItem was added.
	 */
	private void applyNotifications(Vector activities) {
		Tab tab = findNotifyingPage();
		Page page = (tab == null ? this.navigator : tab.navigator).page;

		if (page == null) {
			return;
		}

		boolean includeAlert = false;
		MessageItem latestEvent = null;

		// The page's items are locked while items are added, so findNotifyingPage and
		// findNotification, which lock the same vector, never scan a half-updated list.
		synchronized (((ItemForm) page).items) {

			page.beginUpdate();

			for (int i = 0; i < activities.size(); i++) {
				Object obj = activities.elementAt(i);

				if (obj instanceof ExtraItem) {
					page.addItem((ExtraItem) obj);
					includeAlert = true;
				}

				if (obj instanceof MessageItem) {
					latestEvent = (MessageItem) obj;
				}
			}
		}

		if (includeAlert) {

			// For a tab page that is not visible, bit 1 is ORed into runtimeFlags and the other
			// bits are kept.
			if ((tab != null) && !page.isVisible()) {
				tab.navigator.page.setInt("runtimeFlags", tab.navigator.page.getInt("runtimeFlags") | 1);
			}

			// A sound path is passed only when alertSound is on; otherwise the argument is null.
			MORANGE.instance.alert(1000, MORANGE.alertVibration, MORANGE.alertLight, MORANGE.alertLed, MORANGE.alertSound ? "/home/alert.amr" : null);

			if (latestEvent != null) {
				MessageBar.getInstance().show(TextUtil.orDefault(latestEvent.getTitle(), Localizer.get("You have a new event")), latestEvent.getKind(), latestEvent);
			}
		}

		return;
	}



	/**
	 * Returns the first MessageItem with a matching id, or null when there is none, while holding
	 * the vector's lock.
	 */
	private static MessageItem findNotification(Vector pageItems, int id) {

		synchronized (pageItems) {

			for (int i = 0; i < pageItems.size(); i++) {
				FormItem pageItem = (FormItem) pageItems.elementAt(i);

				if ((pageItem instanceof MessageItem)
						&& (((MessageItem) pageItem).id == id)) {
					return (MessageItem) pageItem;
				}
			}
		}

		return null;
	}



	/**
	 * Looks the id up separately in the page's items and in notifiedEvents, and removes whatever
	 * each lookup returns.
	 */
	public final void removeNotification(int id) {

		Tab tab;
		Page page = ((tab = findNotifyingPage()) == null ? this.navigator : tab.navigator).page;

		if (page == null) {
			return;
		}

		page.removeItem(findNotification(((ItemForm) page).items, id));
		notifiedEvents.removeElement(findNotification(notifiedEvents, id));

		return;
	}



	/**
	 * The list holds Integer ids. Repaint is switched off for the batch and back on after it, so
	 * the page redraws once rather than once per id.
	 */
	private void removeNotifications(Vector activities) {

		Tab tab;
		Page page = ((tab = findNotifyingPage()) == null ? this.navigator : tab.navigator).page;

		if (page == null) {
			return;
		}

		synchronized (((ItemForm) page).items) {

			page.beginUpdate();
			page.setRepaintEnabled(false);

			for (int i = 0; i < activities.size(); i++) {
				removeNotification(((Integer) activities.elementAt(i)).intValue());
			}

			page.setRepaintEnabled(true);
		}

		return;
	}



	/**
	 * Events that are not also ExtraItems are ignored. An item with the same id is replaced in
	 * place; otherwise the event is appended. notifiedEvents then keeps only the newest event for
	 * that id, at its end.
	 */
	public final void addNotification(MessageItem event) {

		if (!(event instanceof ExtraItem)) {
			return;
		}

		Tab tab;
		Page page = ((tab = findNotifyingPage()) == null ? this.navigator : tab.navigator).page;

		if (page == null) {
			return;
		}

		event.setPage(page);

		synchronized (((ItemForm) page).items) {
			MessageItem oldEvent = findNotification(((ItemForm) page).items, event.id);

			if (oldEvent == null) {
				page.addItem((ExtraItem) event);
			} else {
				page.replaceItem(oldEvent, event);
			}
		}

		synchronized (notifiedEvents) {
			MessageItem oldEvent = findNotification(notifiedEvents, event.id);

			if (oldEvent != null) {
				notifiedEvents.removeElement(oldEvent);
			}

			notifiedEvents.addElement(event);
		}

		return;
	}



	/**
	 * Elements are cast to MessageItem; a wrong type throws ClassCastException, which storeValue
	 * catches and logs.
	 */
	private void addAllNotifications(Vector activities) {
		Page page = this.navigator.page;

		synchronized (((ItemForm) page).items) {

			page.beginUpdate();

			page.setRepaintEnabled(false);

			for (int i = 0; i < activities.size(); i++) {
				addNotification(((MessageItem) activities.elementAt(i)));
			}

			page.setRepaintEnabled(true);
		}

		return;
	}



	/**
	 * Only VectorPayload.service is decoded; any other service yields null.
	 */
	public final Payload readValue(int service, InputStream dis) throws IOException {

		if (service == VectorPayload.service) {
			return (new VectorPayload()).readFrom(dis);
		} else {
			return null;
		}
	}



	/**
	 * Values are processed only if Dialogs.accept allows them. Type 101 alerts, 102 removes by id
	 * and 103 adds all; other types are ignored. Any exception is logged with the prefix
	 * "ProcessNotifier" and processing stops.
	 */
	public final void storeValue(String id, Payload value) {

		if (!Dialogs.accept(value, this)) {
			return;
		}

		if (value instanceof VectorPayload) {

			try {
				VectorPayload msg;

				switch ((msg = (VectorPayload) value).type) {
				case 101:
					applyNotifications(msg.items);

					return;
				case 102:
					removeNotifications(msg.items);

					return;
				case 103:
					addAllNotifications(msg.items);

					return;
				default:

					;
				}
			} catch (Exception e) {
				MORANGE.log("ProcessNotifier: " + e);

				return;
			}
		}
	}



	/**
	 * Stores the selected index under "HLFI", where applyHomeDefaults reads it.
	 */
	public final void saveSelectedTab() {
		TabBar tabBar;

		if ((tabBar = this.navigator.page.getTabBar()) != null) {
			Prefs.set("HLFI", String.valueOf(tabBar.selectedIndex));
		}

		return;
	}


}
