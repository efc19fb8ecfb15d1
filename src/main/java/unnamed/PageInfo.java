package unnamed;

/** What is known of a loaded page for the open-pages list: its title. */
public final class PageInfo {
    public String title;

    public PageInfo(String title) {
        this.title = title;
    }
}
