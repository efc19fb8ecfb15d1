package unnamed;

/** An image request as a RequestQueue parameter (url, width, height). */
public final class Argument extends ImageRequest {
    public Argument(String url, int width, int height) {
        super(url, width, height);
    }
}
