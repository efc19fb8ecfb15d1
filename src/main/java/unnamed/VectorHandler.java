/*
 * Callback that receives a Vector of values to handle.
 */
package unnamed;

import java.util.Vector;

public interface VectorHandler {
    public void handle(Vector v);
}
