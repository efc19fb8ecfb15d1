package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** The handler of a service whose bodies are Messages (TransferManager). */
public interface MessageHandler {
    Message readValue(int type, InputStream in) throws IOException;

    void storeValue(String key, Message value);
}
