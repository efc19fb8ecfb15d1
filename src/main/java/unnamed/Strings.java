/*
 * Gives each text key back unchanged and reads the platform locale.
 */
package unnamed;

public class Strings {
    public static String locale = System.getProperty("microedition.locale");

    public static String get(String key) {
        return key;
    }
}
