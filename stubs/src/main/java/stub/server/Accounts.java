/* Stand-in for the server's account store (not the real service): username -> password in a properties file. */
package stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Properties;

public final class Accounts {
    private final Properties users = new Properties();
    private final File file;
    private final SecureRandom random = new SecureRandom();

    Accounts(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                users.load(in);
            }
        }
    }

    /** Creates the account; false when the name is taken or empty. */
    public synchronized boolean create(String user, String password) {
        if (user == null || user.isEmpty() || password == null || password.isEmpty() || users.containsKey(user)) {
            return false;
        }
        users.setProperty(user, password);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            users.store(out, "stand-in server accounts");
        } catch (IOException e) {
            System.out.println("accounts not saved: " + e);
        }
        return true;
    }

    /** Creates an account with a generated name and password; answers {user, password}. */
    public synchronized String[] generate() {
        String user;
        do {
            user = "user" + (100000 + random.nextInt(900000));
        } while (users.containsKey(user));
        StringBuilder password = new StringBuilder();
        while (password.length() < 8) {
            password.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        create(user, password.toString());
        return new String[] {user, password.toString()};
    }

    public synchronized boolean check(String user, String password) {
        return user != null && password != null && password.equals(users.getProperty(user));
    }
}
