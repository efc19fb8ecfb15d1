/*
 * Stand-in for the phone's SMS service (JSR-120), which MicroEmulator 2.0.3 only stubs (its
 * sms:// connection is null). MicroEmulator loads org.microemu.cldc.sms.Connection for "sms://",
 * so this class must come before microemu-jsr-120 on the classpath. A sent text message is not
 * sent anywhere: its number and text are printed to stdout and appended to the file named by the
 * system property stub.sms (default target/sms.log), one line "SMS to <number>: <text>" each.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (BINARY_MESSAGE.equals(type)) {
            Binary m = new Binary();
            m.address = to;
            return m;
        }
        Text m = new Text();
        m.address = to;
        return m;
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS stand-in receives nothing");
    }

    public void send(Message m) throws IOException {
        String number = m.getAddress() == null ? "" : m.getAddress();
        if (number.startsWith("sms://")) {
            number = number.substring(6);
        }
        String text = m instanceof TextMessage ? ((TextMessage) m).getPayloadText()
                : "(" + (((BinaryMessage) m).getPayloadData() == null ? 0 : ((BinaryMessage) m).getPayloadData().length) + " bytes)";
        String line = "SMS to " + number + ": " + text;
        System.out.println(line);
        synchronized (Connection.class) {
            try (OutputStream out = new FileOutputStream(System.getProperty("stub.sms", "target/sms.log"), true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    private static class Base implements Message {
        String address;
        final Date time = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return time;
        }
    }

    private static final class Text extends Base implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String t) {
            text = t;
        }
    }

    private static final class Binary extends Base implements BinaryMessage {
        private byte[] data;

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] d) {
            data = d;
        }
    }
}
