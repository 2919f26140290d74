/*
 * Tracks receive-side timing and derives a target value that JitterBuffer reads through getGain;
 * the value starts from a stored preference float and is saved back there. JitterBuffer reports
 * losses, late packets, gaps, arrivals and an emptied buffer through the record methods, and calls
 * update once per frame. update publishes the histories' averages to VoiceStats, adds a zero
 * sample to each history, and moves the gain toward the LatencyEstimator level.
 */
package unnamed;

import android.content.Context;

public class AdaptiveGainController {
    private final Context context;
    private final boolean enabled = false;
    private final float maxDelay = 12.0f;
    private final float threshold = 0.5f;
    private ExponentialAverage delayHistory = new ExponentialAverage(1000);
    private ExponentialAverage levelHistory = new ExponentialAverage(1000);
    private ExponentialAverage errorHistory = new ExponentialAverage(1000);
    private ExponentialAverage tailHistory = new ExponentialAverage(1000);
    private ExponentialAverage slowHistory = new ExponentialAverage(25);
    private ExponentialAverage fastHistory = new ExponentialAverage(25);
    private float gain;
    private LatencyEstimator latencyEstimator = new LatencyEstimator();

    public AdaptiveGainController(Context context) {
        this.context = context;
        // Restored from preferences so the target carries over between calls; saveGain writes it
        // back.
        this.gain = Prefs.getStoredFloat(context);
    }

    private void publishStats() {
        VoiceStats.lossRate = this.levelHistory.getAverage();
        VoiceStats.delayMs = this.delayHistory.getAverage();
        VoiceStats.jitterMs = this.errorHistory.getAverage();
        VoiceStats.currentGain = this.gain;
        VoiceStats.peakLevel = this.tailHistory.getAverage();
    }

    public float getGain() {
        return this.gain;
    }

    public void recordLoss(int count) {
        // The dropped count goes into delayHistory, and its negative goes into errorHistory.
        this.delayHistory.addSample(count);
        this.errorHistory.addSample(-count);
    }

    public void recordArrival(long timestamp) {
        this.latencyEstimator.arrive(timestamp);
    }

    public void recordSilence() {
        this.errorHistory.addSample(1.0f);
    }

    public void recordDelay(long lag) {
        // Lags of 12 or more are split: a lag of 15 puts 12 into delayHistory and 3 into
        // tailHistory, while a lag of 7 goes whole into delayHistory.
        if (lag >= 12.0f) {
            this.delayHistory.addSample(12.0f);
            this.tailHistory.addSample(lag - 12.0f);
        } else {
            this.delayHistory.addSample(lag);
        }
        this.errorHistory.addSample(-lag);
    }

    public void recordUnderrun() {
        this.levelHistory.addSample(1.0f);
    }

    public void update() {
        // Averages are published before this frame's zero samples are added.
        publishStats();
        this.delayHistory.addSample(0.0f);
        this.errorHistory.addSample(0.0f);
        this.levelHistory.addSample(0.0f);
        this.tailHistory.addSample(0.0f);
        this.slowHistory.addSample(0.0f);
        this.fastHistory.addSample(0.0f);
        // slow moving average of the estimated level, kept within [0.5, 12]
        this.gain = (this.gain * 0.99f) + (this.latencyEstimator.estimateLevel(10) * 0.00999999f);
        // Worked: a gain of 2.0 with level 4.5 gives 1.98 + 0.045 = 2.025, which neither clamp
        // touches.
        if (this.gain > 12.0f) {
            this.gain = 12.0f;
        }
        if (this.gain < 0.5f) {
            this.gain = 0.5f;
        }
    }

    public void saveGain() {
        Prefs.setStoredFloat(this.context, this.gain);
    }
}
