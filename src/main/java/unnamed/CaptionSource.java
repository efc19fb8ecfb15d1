/*
 * An interface with one method, getCaption, that returns a String.
 */
package unnamed;

public interface CaptionSource {
    String getCaption();
}
