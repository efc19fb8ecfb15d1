/* Stand-in for the server's per-service logic: one handler per service number, registered on the Hub. */
package stub.server;

import java.io.IOException;

public interface Handler {
    /** Handles one frame from the session; body is the frame's body, bounded to it. */
    void handle(Session session, String id, byte[] body) throws IOException;

    /** The session ended (socket closed or logged out). */
    default void closed(Session session) {
    }
}
