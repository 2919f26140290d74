package unnamed;

import java.util.PriorityQueue;

public class TimedCounter {
    long maxAge;
    private PriorityQueue times = new PriorityQueue();

    TimedCounter(long j) {
        this.maxAge = j;
    }

    public void add(long j) {
        this.times.add(Long.valueOf(j));
    }

    public int countRecent(long j) {
        // The heap yields the oldest time first, so pruning stops at the first entry within maxAge
        // of j; expiry happens only when counting.
        while (!this.times.isEmpty() && ((Long) this.times.peek()).longValue() + this.maxAge < j) {
            this.times.remove();
        }
        return this.times.size();
    }
}
