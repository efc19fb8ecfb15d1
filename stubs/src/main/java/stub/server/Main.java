/*
 * Stand-in for the app's server (not the real service): starts the socket server (Hub) with its
 * service handlers and the HTTP side (Web). Usage: stub.server.Main [socketPort [httpPort]], or the
 * properties stub.port, stub.httpPort and stub.accounts (the accounts file).
 */
package stub.server;

import java.io.File;

public final class Main {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8765);
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stub.httpPort", 8766);
        start(port, httpPort, new File(System.getProperty("stub.accounts", "target/stub-accounts.properties")));
        System.out.println("stand-in server: socket " + port + ", http " + httpPort);
    }

    /** Starts both sides (0 = a free port) and answers the running hub. */
    public static Hub start(int port, int httpPort, File accountsFile) throws Exception {
        Accounts accounts = new Accounts(accountsFile);
        Hub hub = new Hub(port, accounts);
        hub.register(AccountService.SERVICE, new AccountService());
        Pages.register(hub);
        hub.register(Transfers.SERVICE, new Transfers(hub));
        ImGateway.install(hub);
        hub.web = new Web(hub, httpPort);
        hub.start();
        return hub;
    }
}
