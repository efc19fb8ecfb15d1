/*
 * A one-method interface that gives an int through getExtra.
 */
package unnamed;

public interface ExtraItem {
    int getExtra();
}
