package unnamed;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import ru.zalvolia.voice.codec.Codec;

/**
 * Reads fixed-size frames from the source on a reader thread and encodes them into packets on the
 * caller's thread. Frame buffers are recycled through the pool.
 */
public class AudioCapture {
    final AudioSource source;
    private final Context context;
    private byte[] outputBuffer = new byte[512];
    boolean micReady = false;
    long frameCounter = 0;
    final AtomicReference error;
    private Codec codec;
    MicReaderThread reader = new MicReaderThread(this);
    /**
     * The capacity of 51 matches the cap in encodePending, where a backlog of more than 50 frames
     * is dropped.
     */
    ArrayDeque pendingBuffers = new ArrayDeque(51);
    ObjectPool bufferPool = new ObjectPool(new BufferFactory(this));
    final AtomicReference discardEnabled;
    private final ArrayDeque outputQueue;
    int totalSamplesRead;

    public AudioCapture(ArrayDeque outputQueue, Codec codec, AudioSource source, Context context)
    {
        this.codec = codec;
        this.source = source;
        this.context = context;
        this.outputQueue = outputQueue;
        this.error = new AtomicReference();
        this.discardEnabled = new AtomicReference(Boolean.valueOf(false));
    }

    private boolean isPendingEmpty()
    {
        synchronized (this.pendingBuffers) {
            return this.pendingBuffers.isEmpty();
        }
    }

    private int outputSize()
    {
        synchronized (this.outputQueue) {
            return this.outputQueue.size();
        }
    }

    public void encodePending()
            throws VoiceException
    {
        AudioBuffer nextBuffer;
        short[] samples;
        byte[] encoded;
        AudioPacket packet;
        // An error stored by the reader thread is rethrown here on the caller's thread. It is
        // never cleared, so every later call throws as well.
        VoiceException pendingError = ((VoiceException) this.error.get());
        if (pendingError != null) {
            throw new VoiceException(pendingError);
        } else {
            // The reader thread starts on the first call, not in the constructor.
            if (!this.reader.isAlive()) {
                this.reader.start();
            }
            synchronized (this.pendingBuffers) {
                // A backlog above 50 frames is cleared entirely rather than trimmed, so encoding
                // resumes from live audio.
                if (this.pendingBuffers.size() > 50) {
                    this.pendingBuffers.clear();
                }
            }
            // encode while input is waiting and no more than two packets are queued
            while (!isPendingEmpty() && outputSize() < 2) {
                synchronized (this.pendingBuffers) {
                    nextBuffer = ((AudioBuffer) this.pendingBuffers.pollFirst());
                }
                // clearPending may empty the queue between the empty check and this poll, so null
                // is possible.
                if (nextBuffer == null) {
                    break;
                }
                samples = nextBuffer.getSamples();
                int encodedLength = this.codec.a4(samples, this.outputBuffer, Codec.FRAME_SIZE);
                long timestamp = nextBuffer.timestamp;
                // The encoded bytes and the timestamp are already read, so the frame can go back
                // to the pool here.
                this.bufferPool.release(nextBuffer);
                // outputBuffer is shared scratch space that the next frame overwrites, so the
                // packet gets its own copy trimmed to the encoded length.
                encoded = new byte[encodedLength];
                System.arraycopy(this.outputBuffer, 0, encoded, 0, encodedLength);
                // The frame counter value serves as both packet timestamps.
                packet = new AudioPacket(encoded, timestamp, timestamp);
                synchronized (this.outputQueue) {
                    this.outputQueue.add(packet);
                }
            }
        }
    }

    public void clearBuffer(AudioBuffer buffer)
    {
        // Zeroes the samples in place, so a frame read while discard is enabled is queued as
        // silence.
        Arrays.fill(buffer.getSamples(), (short) 0);
    }

    public void setDiscardEnabled(boolean enabled)
    {
        this.discardEnabled.set(Boolean.valueOf(enabled));
    }

    /**
     * The reader stops only after its current read finishes, and the source is stopped right away.
     */
    public void stop()
    {
        this.reader.requestStop();
        this.source.stop();
    }

    public void clearPending()
    {
        synchronized (this.pendingBuffers) {
            this.pendingBuffers.clear();
            return;
        }
    }
}
