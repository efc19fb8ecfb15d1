/*
 * Menu item whose icons, two text lines and sort order apply only when the instance is the shared
 * Menus.ADD_ACCOUNT; any other instance gives null icons, empty text and sort order 1000.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// List entry for adding a new chat account.

public final class AddAccountItem extends AbstractItem
{
    public AddAccountItem() {
        super(new Contact());
    }

    @Override
    public final Image getIcon() {
        if (this == Menus.ADD_ACCOUNT) {
            return Icons.ACCOUNT_IMAGE;
        }
        return null;
    }

    @Override
    public final Image getSecondaryIcon() {
        if (this == Menus.ADD_ACCOUNT) {
            return Icons.get(Icons.ADD_ACCOUNT);
        }
        return null;
    }

    @Override
    public final String getText(final int n) {
        if (this == Menus.ADD_ACCOUNT) {
            // Index 0 is the short label and index 1 the description; any other index falls
            // through to empty text.
            if (n == 0) {
                return Strings.get("Add account");
            }
            if (n == 1) {
                return Strings.get("Add a new chat account");
            }
        }
        return "";
    }

    @Override
    public final int getSortOrder() {
        if (this == Menus.ADD_ACCOUNT) {
            return 2;
        }
        return 1000;
    }

    @Override
    public final boolean isRemovable() {
        return false;
    }

    @Override
    public final int compareTo(final Item item) {
        // Against other AddAccountItems the superclass ordering applies; every other item compares
        // as greater, so this entry sorts before them.
        if (item instanceof AddAccountItem) {
            return super.compareTo(item);
        }
        return -1;
    }
}
