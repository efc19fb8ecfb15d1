/*
 * Callback interface that receives a new time value through onTimeChanged.
 */
package unnamed;

public interface TimeListener {
	public void onTimeChanged(long newTime);
}
