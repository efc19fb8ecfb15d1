package unnamed;

/** A screen or item that takes text the user picked from a list: the picked rows come to applySelection. */
public interface TextReceiver extends Choosable {
}
