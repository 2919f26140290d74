/*
 * Models packet arrival times against a linear schedule and counts how often recent delays fall
 * into each 20 ms bucket. arrive compares each arrival with startTime plus an adaptive offset plus
 * 40 ms per timestamp unit, and keeps the last six lags. It files a qualifying delay in a bucket
 * that remembers hits for 30 s. estimateLevel turns those counts into the level
 * AdaptiveGainController follows.
 */
package unnamed;

import android.os.SystemClock;

public class LatencyEstimator {
    private long[] samples = new long[6];
    private long deadline;
    private long startTime;
    private float offset;
    private TimedCounter[] buckets = new TimedCounter[20];
    private boolean started = false;

    public LatencyEstimator() {
        for (int i = 0; i < this.buckets.length; i++) {
            this.buckets[i] = new TimedCounter(30000);
        }
    }

    private long medianDelay() {
        // Takes index 3 of the six samples and returns it only if none of indices 0 to 4 is
        // larger, else -1; the result is either the largest of the first five or nothing.
        long median = this.samples[this.samples.length / 2];
        for (int i = 0; i < this.samples.length - 1; i++) {
            if (this.samples[i] > median) {
                return -1;
            }
        }
        return median;
    }

    private long predictTime(long j) {
        return this.deadline + (j * 20 * 2);
    }

    private void pushSample(long j) {
        for (int i = 0; i < this.samples.length - 1; i++) {
            this.samples[i] = this.samples[i + 1];
        }
        this.samples[this.samples.length - 1] = j;
    }

    public float estimateLevel(int i) {
        long uptimeMillis = SystemClock.uptimeMillis();
        int i2 = 0;
        int length;
        // walk the buckets from the slowest down until more than i recent hits are seen
        for (length = this.buckets.length - 1; length >= 0; length--) {
            i2 += this.buckets[length].countRecent(uptimeMillis);
            // Example with i = 10: buckets 19 down to 7 hold 10 hits and bucket 6 adds 2, so the
            // sum of 12 stops the walk and the result is 6 / 2 = 3.0. If the sum never exceeds i,
            // the loop ends at -1 and returns -0.5.
            if (i2 > i) {
                break;
            }
        }
        return ((float) length) / 2.0f;
    }

    public void arrive(long timestamp) {
        if (!this.started) {
            this.startTime = SystemClock.uptimeMillis();
            this.started = true;
        }
        this.deadline = this.startTime + (long) this.offset;
        long predictTime = predictTime(timestamp);
        long uptimeMillis = SystemClock.uptimeMillis();
        long lag = uptimeMillis - predictTime;
        pushSample(lag);
        long medianDelay = medianDelay();
        if (medianDelay > 0) {
            // Example: a delay of 130 ms lands in bucket 6. Delays over 300 ms are not recorded,
            // so buckets above 15 stay empty.
            int i = (int) (((float) medianDelay) / 20.0f);
            if (i < 0) {
                i = 0;
            }
            if (i >= this.buckets.length) {
                i = this.buckets.length - 1;
            }
            if (medianDelay <= 300) {
                this.buckets[i].add(uptimeMillis);
            }
        }
        // Early arrivals pull the schedule back by the full lag; late ones push it forward by 2
        // percent, so a lag of 50 ms adds 1.0 ms.
        if (lag < 0) {
            this.offset += lag;
        } else {
            this.offset = (2.0f * lag * 0.01f) + this.offset;
        }
    }
}
