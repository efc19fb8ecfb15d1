package unnamed;

import java.util.Hashtable;

/** The app's own services by name ("ChatInterface", "CommunityInterface", "WebInterface"). */
public final class ServiceRegistry {
    private static final Hashtable services = new Hashtable();

    public static void register(String name, Object service) {
        services.put(name, service);
    }

    public static Object lookup(String name) {
        return services.get(name);
    }
}
