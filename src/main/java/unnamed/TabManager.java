package unnamed;

/** The open pages switcher: which open page is in front, and the item that stands for it. */
public final class TabManager {
    private static final TabManager instance = new TabManager();
    /** The item of the page in front, or null. */
    public static MessageItem activeItem;

    public static TabManager getInstance() {
        return instance;
    }

    /** Puts content in front: its item takes the content's title and icon. */
    public final void show(TabContent content) {
        MessageItem item = activeItem;
        if (item == null) {
            item = activeItem = new MessageItem(null);
        }
        item.content = content;
        item.setTitle(content.getTitle());
        item.setIcon(content.getIcon());
    }
}
