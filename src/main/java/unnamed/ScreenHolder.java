/*
 * Anything that can supply an AppScreen through getScreen.
 */
package unnamed;

public interface ScreenHolder {
  public AppScreen getScreen();
}
