package unnamed;

public interface Callback {
    void onResult(Response result);
}
