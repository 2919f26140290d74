package unnamed;

/**
 * Exponentially weighted sum of recent samples: each sample weighs 1 - 1/window less per later
 * sample, so the value follows the total of about the last window samples (AudioSender compares
 * its count of underruns with 4 and 1).
 */
public class ExponentialAverage {
    private final double decay;
    private double value;

    public ExponentialAverage(int window) {
        this.decay = 1.0 - 1.0 / window;
    }

    public void addSample(float sample) {
        this.value = this.value * this.decay + sample;
    }

    public float getAverage() {
        return (float) this.value;
    }

    public void reset() {
        this.value = 0;
    }
}
