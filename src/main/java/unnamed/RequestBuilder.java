/*
 * A Packet subclass that adds nothing, so it uses the same tagged format.
 */
package unnamed;

public final class RequestBuilder extends Packet {
}
