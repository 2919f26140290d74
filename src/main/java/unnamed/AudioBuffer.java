package unnamed;

/**
 * One pooled audio frame. timestamp is the capture's frame counter at read time.
 */
class AudioBuffer {
    private short[] samples;
    public long timestamp;
    final AudioCapture owner;

    public AudioBuffer(AudioCapture owner, short[] samples, long timestamp)
    {
        this.owner = owner;
        this.samples = samples;
        this.timestamp = timestamp;
    }

    public short[] getSamples()
    {
        return this.samples;
    }
}
