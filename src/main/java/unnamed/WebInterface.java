package unnamed;

/** The page side's settings hooks, found through ServiceRegistry under "WebInterface". */
public interface WebInterface {
    void applyImageQuality(ChoiceItem item);

    /** url resolved against base. */
    String rewrite(String base, String url);
}
