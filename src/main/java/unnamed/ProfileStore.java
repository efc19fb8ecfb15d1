package unnamed;

/** Another name of ContactManager. */
public final class ProfileStore {
    public static ContactManager getInstance() {
        return ContactManager.getInstance();
    }
}
