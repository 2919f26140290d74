package ru.zalvolia.voice.codec;

import ru.zalvolia.voice.codec.codec1.A;

/**
 * Voice codec of a call: 8000 Hz mono 16-bit PCM in frames of FRAME_SIZE samples.
 */
public abstract class Codec {
    public static final int SAMPLE_RATE = 8000;
    public static final int FRAME_SIZE = 160;

    /**
     * "SPEEX" is the only codec; any other name gives null.
     */
    public static Codec forName(String name) {
        return "SPEEX".equals(name) ? new A() : null;
    }

    public abstract void init();

    /**
     * Decodes every frame of the payload's first length bytes into pcm and returns the sample
     * count; a null payload conceals one lost frame.
     */
    public abstract int a3(byte[] payload, short[] pcm, int length);

    /**
     * Encodes frameSize samples into out and returns the byte count.
     */
    public abstract int a4(short[] samples, byte[] out, int frameSize);
}
