package unnamed;

/** The screen a route was opened from; mode: the list was opened from it and Home goes back there. */
public final class OwnerScreen {
    public final AlertScreen from;
    public final Object owner;
    public boolean mode;

    public OwnerScreen(AlertScreen from) {
        this.from = from;
        this.owner = this;
        this.mode = from != null;
    }
}
