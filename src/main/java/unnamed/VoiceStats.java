/*
 * Package-wide playback counters: AdaptiveGainController overwrites the float fields each frame,
 * and JitterBuffer counts concealed-run lengths 1 to 99 in histogram.
 */
package unnamed;

public class VoiceStats {
    static float lossRate;
    static float delayMs;
    static float jitterMs;
    static float currentGain;
    static int[] histogram = new int[100];
    static float peakLevel;
}
