package unnamed;

/**
 * Callback receiving form data and the end of a response.
 */
public interface ResponseListener {
    public void onFormData(WebForm form, byte[] data);
    public void onFinished();
}
