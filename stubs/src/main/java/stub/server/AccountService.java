/*
 * Stand-in for the server's account service 18 (not the real service): 18/0 ping (echoed), 18/1 login
 * [S account, S password, S token, S deviceId, S userAgent] -> 18/1 [I status, S accountId, S token,
 * S message], 18/2 logout (ends the session).
 */
package stub.server;

import java.io.IOException;
import java.util.UUID;

public final class AccountService implements Handler {
    public static final int SERVICE = 18;

    public void handle(Session s, String id, byte[] body) throws IOException {
        Body b = Body.read(body);
        switch (b.type) {
            case 0:
                s.send(SERVICE, id, Body.write(0));
                break;
            case 1:
                String user = b.string(0);
                if (s.hub.accounts.check(user, b.string(1))) {
                    s.user = user;
                    String token = b.string(2) == null || b.string(2).isEmpty() ? UUID.randomUUID().toString() : b.string(2);
                    s.send(SERVICE, id, Body.write(1, 0, user, token, ""));
                    System.out.println("login " + user);
                } else {
                    s.send(SERVICE, id, Body.write(1, 1, "", "", "Wrong username or password."));
                }
                break;
            case 2:
                System.out.println("logout " + s.user);
                s.close();
                break;
            default:
                System.out.println("service 18: unknown type " + b.type);
        }
    }
}
