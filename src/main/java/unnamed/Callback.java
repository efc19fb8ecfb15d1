/*
 * Declares one callback that receives a Packet result.
 */
package unnamed;

public interface Callback {
    void onResult(Packet result);
}
