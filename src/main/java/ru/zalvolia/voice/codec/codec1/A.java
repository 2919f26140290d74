package ru.zalvolia.voice.codec.codec1;

import ru.zalvolia.voice.codec.Codec;

import unnamed.CodecLoader;

/**
 * Speex through the native library codec1, which CodecLoader loads.
 */
public class A extends Codec {
    /**
     * The native encoder and decoder state that a1 makes; 0 until then.
     */
    private long state;

    @Override
    public void init() {
        CodecLoader loader = new CodecLoader(this);
        loader.start();
        try {
            loader.join();
        } catch (InterruptedException ignored) {
        }
        if (this.state == 0) {
            throw new AssertionError("Codec initialization failed");
        }
    }

    /**
     * Makes a fresh encoder and decoder; 0 on success.
     */
    public native int a1();

    @Override
    public native int a3(byte[] payload, short[] pcm, int length);

    @Override
    public native int a4(short[] samples, byte[] out, int frameSize);
}
