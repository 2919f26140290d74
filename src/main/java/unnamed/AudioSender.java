/*
 * Keeps the playback sink supplied from the jitter buffer while tuning how many frames may queue
 * up. Each process call records an underrun sample (1 when the sink has nothing pending, else 0).
 * adjustBuffer then grows or shrinks bufferSize from that window, and pushFrames tops the sink up
 * to bufferSize. Growth is immediate on frequent underruns. Shrinking waits holdTime after the
 * last underrun or adjustment, and holdTime doubles or halves as trend records direction changes.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

public class AudioSender {
    private final float highThreshold = 4.0f;
    private final float lowThreshold = 1.0f;
    private final long maxDelay = 15000;
    private AudioTrackPlayer sink;
    private JitterBuffer jitter;
    private final Context context;
    private int bufferSize;
    private long lastAdjust;
    /**
     * Milliseconds of underrun-free playback needed before a shrink; it starts at 15000 and is
     * never set lower.
     */
    private long holdTime = 15000;
    private ExponentialAverage levelWindow = new ExponentialAverage(80000);
    /**
     * 1 after a growth, -1 after a single shrink following a growth, -2 after consecutive shrinks.
     */
    private int trend = -1;

    public AudioSender(Context context, JitterBuffer jitterBuffer, AudioTrackPlayer audioTrackPlayer) {
        this.jitter = jitterBuffer;
        this.sink = audioTrackPlayer;
        this.context = context;
        // The initial target comes from Prefs.getDefaultTimeout.
        this.bufferSize = Prefs.getDefaultTimeout();
    }

    private void adjustBuffer() {
        // grow the buffer on frequent underruns, shrink it slowly while playback is stable
        if (this.levelWindow.getAverage() > 4.0f) {
            this.bufferSize += 50;
            this.levelWindow.reset();
            if (this.trend == -1) {
                // Doubles only when a growth follows a single shrink, so 15000 becomes 30000 and
                // the next shrink waits twice as long.
                this.holdTime *= 2;
            }
            this.trend = 1;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        // Example: with holdTime 30000 and trend 1, after 30 s without an underrun bufferSize
        // drops by 25 and trend becomes -1; the next shrink halves holdTime to 15000 and sets
        // trend to -2.
        if (uptimeMillis - this.lastAdjust > this.holdTime && this.levelWindow.getAverage() < 1.0f) {
            this.lastAdjust = uptimeMillis;
            this.bufferSize -= 25;
            if (this.trend == -2) {
                this.holdTime = 15000L;
            } else {
                if (this.trend == -1) {
                    this.holdTime = Math.max(this.holdTime / 2, 15000L);
                    this.trend = -2;
                } else {
                    this.trend = -1;
                }
            }
        }
    }

    private void pushFrames() {
        int i = 0;
        while (true) {
            int pendingFrames = this.sink.pendingFrames();
            // Stops once the sink holds more than bufferSize frames, or after 100 frames in this
            // call, so one call cannot loop without end.
            if (pendingFrames <= this.bufferSize && i < 100) {
                short[] nextFrame = this.jitter.nextFrame();
                this.sink.write(nextFrame, this.jitter.getFrameSize());
                i++;
            } else {
                return;
            }
        }
    }

    public void process() {
        this.sink.ensurePlaying();
        if (this.sink.pendingFrames() <= 0) {
            // An underrun restarts the shrink timer, so a shrink needs holdTime ms of
            // uninterrupted playback.
            this.lastAdjust = SystemClock.uptimeMillis();
            this.levelWindow.addSample(1.0f);
        } else {
            this.levelWindow.addSample(0.0f);
        }
        adjustBuffer();
        pushFrames();
    }

    public void release() {
        if (this.sink != null) {
            this.sink.release();
        }
    }
}
