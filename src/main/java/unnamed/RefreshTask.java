/*
 * Timer task that updates the clock text and repaints once per minute, and runs garbage collection
 * and frees resources when free memory is below 10000. It also frees resources when more than five
 * minutes have passed since lastRun.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {

	private long lastRun;


	public final void run() {

		long now = System.currentTimeMillis();

		if (!TimeFormatter.sameMinute(this.lastRun, now)) {
			this.lastRun = now;
			MORANGE.instance.clockText = TimeFormatter.format(now);
			AlertScreen.current.refresh();

			if (MORANGE.instance.freeMemory < 10000L) {
				System.gc();
				MORANGE.instance.freeResources();
			}
		}

		if ((now - this.lastRun) > (5 * 60 * 1000L)) {
			MORANGE.instance.freeResources();
		}

		return;
	}


}
