package unnamed;

/** Sends an SMS: the number and the text; true when the phone took it. */
public interface SmsGateway {
    boolean send(String number, String text);
}
