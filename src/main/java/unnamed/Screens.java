/*
 * An abstract AlertScreen subclass that declares nothing of its own.
 */
package unnamed;

public abstract class Screens extends AlertScreen {
}
