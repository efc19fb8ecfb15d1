package unnamed;

import Main.MORANGE;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends out SMS messages using the platform connector.
 */
public final class SmsSender implements SmsGateway {
    public final boolean send(String number, String msg) {
        TextMessage m = null;
        MessageConnection c = null;
        try {
            c = (MessageConnection) Connector.open("sms://" + number);
            m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(msg);
            c.send(m);
            c.close();
            return true;
        } catch (Exception e) {
            // Closes the connection on failure; an error while closing is ignored, so false is
            // still returned.
            try { if (c != null) c.close(); } catch (Exception e2) { }
            MORANGE.log("sendSms: " + e + " " + number + " " + msg);
        }
        return false;
    }
}
