/*
 * Throttle over the uptime clock. isDue returns true at most once per interval, and only when
 * strictly more than the interval has passed since construction or since the last true.
 */
package unnamed;

import android.os.SystemClock;

public class IntervalGate {
	private long lastTick;
	private long lastElapsed;

	private long interval;
	public IntervalGate(long interval) {
		super();
		this.interval = interval;
		this.lastTick = SystemClock.uptimeMillis();
	}
	public boolean isDue() {
		long now = SystemClock.uptimeMillis();
		boolean rv = false;
		if (now > lastTick + interval) {
			rv = true;
			lastElapsed = now - lastTick;
			lastTick = now;
		}
		return rv;
	}
	
}
