package unnamed;

import ru.zalvolia.voice.codec.Codec;

class AudioRecordSource implements AudioSource {
    final AudioRecorder recorder;

    AudioRecordSource()
    {
        this.recorder = AudioRecorder.INSTANCE;
    }

    /**
     * length is ignored. Every read asks for Codec.FRAME_SIZE samples, so arrays must be at least
     * that long.
     */
    public int read(short[] samples, int length)
    {
        return this.recorder.read(samples, 0, Codec.FRAME_SIZE);
    }

    /**
     * Each readiness check tears down the recorder, then rebuilds and restarts it.
     */
    public boolean isReady()
    {
        return this.recorder.restart();
    }

    public void stop()
    {
        this.recorder.stop();
    }
}
