package unnamed;

/** An item whose value is submitted with its page's form. */
public interface FieldHandler {
}
