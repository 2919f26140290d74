package unnamed;

import java.util.PriorityQueue;

public class TimedCounter {
    long maxAge;
    private PriorityQueue times = new PriorityQueue();

    TimedCounter(long maxAge) {
        this.maxAge = maxAge;
    }

    public void add(long time) {
        this.times.add(Long.valueOf(time));
    }

    public int countRecent(long now) {
        // The heap yields the oldest time first, so pruning stops at the first entry within maxAge
        // of now; expiry happens only when counting.
        while (!this.times.isEmpty() && ((Long) this.times.peek()).longValue() + this.maxAge < now) {
            this.times.remove();
        }
        return this.times.size();
    }
}
