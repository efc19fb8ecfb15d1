package unnamed;

/** Registers the app's own chat services. */
public final class Startup {
    public static void init() {
        ServiceRegistry.register("ChatInterface", EventHub.getInstance());
        ServiceRegistry.register("CommunityInterface", Hub.getInstance());
    }
}
