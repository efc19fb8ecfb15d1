/*
 * An abstract base class whose only member is the public popup field.
 */
package unnamed;

public abstract class ScreenBase {
    public Object popup;
}
