/*
 * Contract for views that report and set a scroll offset, length and index.
 */
package unnamed;

public interface Scrollable {
  public int getOffset();

  public int getLength();

  public int getIndex();

  public void setPosition(int offset, int length);

  public void reset();

  public void refresh();

  public boolean isVisible();
}
