package unnamed;

import ru.zalvolia.voice.codec.Codec;

/**
 * Reads one frame per loop until a stop is requested. A VoiceException ends the loop and is stored
 * for encodePending to rethrow.
 */
class MicReaderThread extends Thread {
    private volatile boolean stopRequested;
    final AudioCapture owner;

    public MicReaderThread(AudioCapture owner)
    {
        super("Microphone Reader");
        this.owner = owner;
    }

    public void requestStop()
    {
        this.stopRequested = true;
    }

    public void readChunk()
            throws VoiceException
    {
        int samplesRead;
        if (!this.owner.micReady) {
            // Checks readiness every 100 ms, 50 times (about 5 s). For the recorder source, each
            // check recreates and restarts the recorder.
            int attempts = 0;
            while (!this.owner.micReady && attempts++ < 50) {
                this.owner.micReady = this.owner.source.isReady();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            if (!this.owner.micReady) {
                this.owner.reader.requestStop();
                throw new VoiceException(R.string.err_mic_failure);
            }
        }
        AudioBuffer buffer = (AudioBuffer) this.owner.bufferPool.acquire();
        short[] samples = buffer.getSamples();
        // A negative code such as -3 from the recorder returns the buffer to the pool unqueued.
        samplesRead = this.owner.source.read(samples, Codec.FRAME_SIZE);
        if (samplesRead < 0) {
            this.owner.bufferPool.release(buffer);
            return;
        }
        // Counts frames rather than time, so consecutive frames differ by exactly 1.
        buffer.timestamp = this.owner.frameCounter++;
        if ((Boolean) this.owner.discardEnabled.get()) {
            this.owner.clearBuffer(buffer);
        }
        synchronized (this.owner.pendingBuffers) {
            this.owner.pendingBuffers.add(buffer);
        }
        this.owner.totalSamplesRead += samplesRead;
    }

    public void run()
    {
        try {
            while (!this.stopRequested) {
                readChunk();
            }
        } catch (VoiceException e) {
            this.owner.error.set(e);
        }
        // Wakes any thread waiting on this thread's monitor once reading ends.
        synchronized (this) {
            notify();
        }
    }
}
