package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** The handler of a service whose bodies are Packets (the community service 14, the IM gateway). */
public interface PacketHandler {
    Packet readValue(int service, InputStream in) throws IOException;

    void storeValue(String key, Packet value);
}
