/*
 * Obtains account credentials for the app in the background and shows them to the user. When an
 * account and password are already set, they are only shown. Otherwise a form-encoded POST to the
 * register path asks the server to generate them, and the key=value lines of the reply set the
 * account, password and status. Status 0 stores them in Prefs and shows them; any other status
 * returns silently, and any exception is logged and reported as a connection problem.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

public final class RegistrationTask implements Runnable {
    /**
     * Marks the app registered half a second after the dialog opens; an interrupt during the wait
     * is ignored.
     */
    private static void showCredentials() {
        Dialogs.show(AlertScreen.current,
                (new StringBuffer()).append(Strings.get("Please take note")).append(":\n").append(Strings.get("Username")).append(": ").append(MORANGE.instance.getUsername())
                        .append("\n").append(Strings.get("Password")).append(": ").append(MORANGE.instance.password).toString(),
                true, 1);
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        MORANGE.instance.setRegistered(true);
    }

    public final void run() {
        MORANGE app;
        if (!StringUtil.isEmpty((app = MORANGE.instance).account) && !StringUtil.isEmpty(app.password)) {
            showCredentials();
            return;
        }
        AlertScreen.current.setStatus((new StringBuffer()).append(Strings.get("Initializing")).append("... ").toString());
        String mode = "gen";
        try {
            String path = HttpClient.resolve("/register5");
            HttpClient client = new HttpClient();
            StringBuffer buffer = new StringBuffer();
            // Fields: a is the mode gen, l the language, p the fixed m., d the URL-encoded device
            // and locale pair, and t the token only when one is set.
            buffer.append("a=").append(mode).append("&");
            buffer.append("l=").append(StringUtil.language).append("&");
            buffer.append("p=").append("m.").append("&");
            buffer.append("d=").append(StringUtil.urlEncode(StringUtil.combine(app.deviceId, Strings.locale)));
            if (!StringUtil.isEmpty(MORANGE.instance.token)) {
                buffer.append("&t=").append(StringUtil.urlEncode(MORANGE.instance.token));
            }
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] response = (byte[]) client.request(MORANGE.instance.connection.getRegisterUrl(), path, "POST", headers, StringUtil.toBytes(buffer.toString()), null);
            LineTokenizer tokens = new LineTokenizer(StringUtil.fromBytes(response), "\r\n");
            // Stays -1 when no r= line arrives, which takes the default branch; a non-numeric r=
            // value throws and ends in the connection error dialog.
            int status = -1;
            while (tokens.hasMoreElements()) {
                String token;
                if ((token = tokens.nextToken()).startsWith("r=")) {
                    status = Integer.parseInt(token.substring(2));
                } else if (token.startsWith("e=")) {
                    app.account = token.substring(2);
                } else if (token.startsWith("p=")) {
                    app.password = token.substring(2);
                }
            }
            AlertScreen.current.hideProgress();
            switch (status) {
                case 0:
                    Prefs.set("LAST_USER", MORANGE.instance.account);
                    Prefs.set("UNREGISTERED_USERNAME", MORANGE.instance.account);
                    Prefs.set((new StringBuffer()).append("PASSWORD_").append(MORANGE.instance.account).toString(), MORANGE.instance.password);
                    showCredentials();
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {
            AlertScreen.current.hideProgress();
            app.errorLog.log(ex);
            Dialogs.show(
                    AlertScreen.current,
                    new StringBuffer().append(Strings.get("Unable to connect to server.")).append(" ").append(Strings.get("Please check network connection.")).toString(),
                    true);
        }
    }
}
