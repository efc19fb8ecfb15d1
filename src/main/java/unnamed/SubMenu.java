/*
 * Nested popup menu that lists a parent menu command's sub-items. It opens near the parent's right
 * edge and moves left if it would run off the screen; paintMenu fits it vertically above the
 * footer before drawing. LEFT closes it and reactivates the parent menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SubMenu extends Layout {

	private Layout parentMenu;
	public MenuCommand command;


	public SubMenu(Screen owner, MenuCommand cmd, Layout parent) {
		super(owner);
		super.caption = null;
		this.command = cmd;
		this.parentMenu = parent;
		// The menu overlaps the parent's last tenth; for example, a parent with left 20 and width
		// 100 gives 20 + 100 - 10 = 110.
		this.left = parent.left + parent.width - (parent.width / 10);

		setItems(cmd.subItems);

		// This check follows setItems because it needs the width that setItems sets.
		if ((this.left + this.width + 4) > Screen.screenWidth) {
			this.left = (Screen.screenWidth - this.width) - 8 - Theme.shadowColors.length;
		}

		this.open = true;
		this.root = false;
		this.selectedIndex = this.items.isEmpty() ? -1 : 0;

		return;
	}



	public final void paintMenu(Graphics graphics, int contentTop) {
		this.top = (contentTop + Icons.ICON_SIZE) - this.height;

		// The menu is first placed so its bottom sits at contentTop plus the icon size; if that
		// span does not contain contentTop, its top is set to contentTop.
		if ((contentTop < this.top) || (contentTop > (this.top + this.height))) {
			this.top = contentTop;
		}

		int footerHeight = getFooterHeight();

		if (this.top < 0) {
			this.top = this.height < (Screen.screenHeight - footerHeight) ? (0) : ((Screen.screenHeight - footerHeight) - this.height);
		}

		if ((this.top + this.height) > (Screen.screenHeight - footerHeight)) {
			this.top = Math.max(0, (Screen.screenHeight - footerHeight) - this.height);
		}

		super.draw(graphics);

		return;
	}



	public final boolean handleKey(int keyCode, int gameAction, String keyName) {

		if (this.open) {

			if (Popups.dialog.isOpen()) {
				return false;
			}

			if (super.handleNavigation(keyCode)) {
				return true;
			}

			// LEFT is kept from the base handler so it always closes this menu.
			if ((gameAction != Canvas.LEFT) && super.handleKey(keyCode, gameAction, keyName)) {
				return true;
			}

			if (gameAction == Canvas.LEFT) {
				closeMenu();

				return true;
			}
		}

		return false;
	}



	public final void closeMenu() {
		this.open = false;
		this.parentMenu.activate();
		Popups.refresh();

		return;
	}



	/**
	 * Closes each ancestor in turn up to and including the first parent that is not a SubMenu.
	 */
	public final boolean backToRoot() {

		if (super.backToRoot()) {
			SubMenu menu = this;
			Layout parent;

			while ((parent = menu.parentMenu) != null) {
				parent.closeMenu();

				if (!(parent instanceof SubMenu)) {
					break;
				}

				menu = (SubMenu) parent;
			}

			return true;
		}

		return false;
	}


}
