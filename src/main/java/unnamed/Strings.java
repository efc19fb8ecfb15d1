package unnamed;

public class Strings {
    public static String locale = System.getProperty("microedition.locale");

    public static String get(String key) {
        return key;
    }

    public static String translate(String key) {
        return get(key);
    }

    public static String text(String key) {
        return get(key);
    }

    public static String localize(String key) {
        return get(key);
    }
}
