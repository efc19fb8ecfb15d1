package unnamed;

/** Another name of AlertItem. */
public interface AlertListener extends AlertItem {
}
