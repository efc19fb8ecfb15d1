/*
 * Declares one method that compares an item with another.
 */
package unnamed;

public interface Item {
    int compareTo(Item other);
}
