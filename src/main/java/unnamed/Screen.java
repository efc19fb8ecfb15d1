/*
 * An abstract AlertScreen subclass that adds nothing to AlertScreen.
 */
package unnamed;

public abstract class Screen extends AlertScreen {
}
