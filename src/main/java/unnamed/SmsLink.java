/*
 * Sends the message behind an sms: link. The number and the body= value are cut from the URL and
 * %XX-decoded, and the sender class is created by name and given both. The outcome is then shown
 * as a short message on the current screen.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;

/**
 * Opens "sms:number?body=text" links (RFC 5724): the text goes to the number through the phone's
 * SMS service. SmsSender is loaded by name, so a phone without JSR-120 still starts.
 */
public final class SmsLink implements UrlHandler {
    public final boolean handleNative(String url) {
        if (!StringUtil.startsWith(url, "sms:")) {
            return false;
        }
        int q = url.indexOf('?');
        // The number runs from just after "sms:" to the '?', or to the end when there is no '?';
        // "sms:123?body=hi" gives "123".
        String number = url.substring(4, q < 0 ? url.length() : q);
        String text = "";
        int b = url.indexOf("body=", q);
        // A body is taken only when it comes after a '?', and it runs up to the next '&' or the
        // end.
        if (q >= 0 && b > q) {
            int end = url.indexOf('&', b);
            text = decode(url.substring(b + 5, end < 0 ? url.length() : end));
        }
        boolean sent = false;
        try {
            sent = ((SmsGateway) Class.forName("unnamed.SmsSender").newInstance()).send(decode(number), text);
        } catch (Throwable t) {
            MORANGE.log("sms: " + t);
        }
        if (AlertScreen.current != null) {
            AlertScreen.current.showMessage(Strings.get(sent ? "Message sent." : "Sending failed."), 1);
        }
        // True means the URL was an sms: link, whether or not the message went out.
        return true;
    }

    /** %XX escapes (UTF-8). */
    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' needs two characters after it to count as an escape. Bytes are collected raw,
            // so a multi-byte sequence such as %C3%A9 decodes as one character.
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] u = StringUtil.toBytes(String.valueOf(c));
                out.write(u, 0, u.length);
            }
        }
        return StringUtil.fromBytes(out.toByteArray());
    }
}
