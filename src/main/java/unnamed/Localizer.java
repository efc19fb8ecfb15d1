/*
 * Strings with an added assignable static application name, initially "unnamed".
 */
package unnamed;

public class Localizer extends Strings {
    public static String appName = "unnamed";
}
