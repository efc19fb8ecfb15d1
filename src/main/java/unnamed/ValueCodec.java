/*
 * Reads typed values from a stream and stores them by key.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface ValueCodec {
	Payload readValue(int type, InputStream in) throws IOException;

	void storeValue(String key, Payload value);
}
