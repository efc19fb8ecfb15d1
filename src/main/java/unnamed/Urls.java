package unnamed;

/** The app's own page addresses (answered by the server's page service). */
public final class Urls {
    public static final String home = "moapp:mohomepage:Home";
    public static final String settings = "moapp:mohomepage:ShowSettings";
}
