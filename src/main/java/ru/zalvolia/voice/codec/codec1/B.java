package ru.zalvolia.voice.codec.codec1;

public class B {
    /**
     * Stretches or squeezes frameSize samples of src in time by gain (linear interpolation) into
     * dst and returns the count written: 160 samples at 0.5 give 80, at 1.05 give 168; at 1.0 a
     * plain copy.
     */
    public static int b5(short[] dst, short[] src, int frameSize, float gain) {
        int count = Math.min(Math.round(frameSize * gain), dst.length);
        for (int i = 0; i < count; i++) {
            float pos = i / gain;
            int j = (int) pos;
            if (j >= frameSize - 1) {
                dst[i] = src[frameSize - 1];
            } else {
                dst[i] = (short) Math.round(src[j] + (src[j + 1] - src[j]) * (pos - j));
            }
        }
        return count;
    }
}
