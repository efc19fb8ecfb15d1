package unnamed;

/** Fixed rows of the chat menus. */
public final class Menus {
    public static final AddAccountItem ADD_ACCOUNT = new AddAccountItem();
}
