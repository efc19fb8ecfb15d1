package unnamed;

/** Takes the text typed into a TextBox; source is the box. */
public interface CommandHandler {
    void sendText(String text, Object source);
}
