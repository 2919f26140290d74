package unnamed;

import ru.zalvolia.voice.codec.Codec;

/**
 * Supplies the pool with empty frames of Codec.FRAME_SIZE samples, each tied to its capture.
 */
class BufferFactory implements ObjectFactory {
    final AudioCapture owner;

    BufferFactory(AudioCapture owner)
    {
        this.owner = owner;
    }

    public AudioBuffer createBuffer()
    {
        return new AudioBuffer(this.owner, new short[Codec.FRAME_SIZE], 0L);
    }

    @Override
    public Object create()
    {
        return createBuffer();
    }
}
