/*
 * Runs one call's audio on a single thread. runLoop encodes captured audio into packetQueue for
 * the sender, fetches received packets into a second queue, and lets PacketFeeder play them.
 * Capture uses a looping file-backed source when not using SAS and a voice.wav exists, else
 * AudioRecordSource. run and stop share started and stopped under the engine's lock, so resources
 * are released once: by run if the loop began, else by stop.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;

import ru.zalvolia.voice.codec.Codec;

public class VoiceEngine {
    private final ArrayDeque packetQueue = new ArrayDeque(100);
    private final ArrayDeque decodedQueue = new ArrayDeque(100);
    private Codec codec;
    private boolean started = false;
    /**
     * Volatile so the loop sees a stop from another thread without taking the lock.
     */
    private volatile boolean stopped = false;
    /**
     * Counts extra receive passes and is compared with the sender's sent count.
     */
    private long nextSequence = 0;
    private FrameSender transmitter;
    private FrameFetcher receiver;
    private PacketFeeder feeder;
    private AudioCapture capture;

    public VoiceEngine(CipherSession cipherSession, String codecName, Context context, boolean usingSas) {
        this.codec = Codec.forName(codecName);
        this.transmitter = new FrameSender(this.packetQueue, cipherSession);
        this.receiver = new FrameFetcher(context, this.decodedQueue, cipherSession);
        this.feeder = new PacketFeeder(this.decodedQueue, this.codec, context);
        AudioSource source = null;
        if (!usingSas) {
            File recordingFile = FileBackedSource.findRecordingFile(context);
            if (recordingFile != null) {
                source = new FileBackedSource(context, recordingFile);
            }
        }
        if (source == null) {
            source = new AudioRecordSource();
        }
        this.capture = new AudioCapture(this.packetQueue, this.codec, source, context);
    }

    private void runLoop() throws IOException, VoiceException, CallStateException {
        // Checking stopped and setting started in one locked step means stop either sees started
        // and leaves release to run, or its flag makes runLoop return before starting.
        synchronized (this) {
            if (stopped) {
                return;
            }
            started = true;
        }
        // With no codec the loop returns at once, but started is already true, so run still
        // releases.
        if (codec == null) {
            return;
        }
        codec.init();
        // Pending capture is cleared after codec init and before the first encode.
        capture.clearPending();
        while (!stopped) {
            capture.encodePending();
            transmitter.send();
            receiver.fetch();
            feeder.pump();
            // catch up with the sender by running one extra receive pass
            if (this.transmitter.getSentCount() > this.nextSequence) {
                this.nextSequence++;
                this.receiver.fetch();
                this.feeder.pump();
            }
        }
    }

    private void releaseResources() {
        this.capture.stop();
        this.feeder.release();
    }

    public void run() throws IOException, VoiceException, CallStateException {
        try {
            runLoop();
        } finally {
            // started is false only when stop() came first, and stop() released then
            if (this.started) {
                releaseResources();
            }
        }
    }

    public void setMuted(boolean muted) {
        // Muting sets the capture's discard flag; the loop keeps running.
        this.capture.setDiscardEnabled(muted);
    }

    public void stop() {
        boolean mustRelease = true;
        synchronized (this) {
            this.stopped = true;
            if (this.started) {
                mustRelease = false;
            }
        }
        // when the loop never started, nobody else will release the resources
        if (mustRelease) {
            releaseResources();
        }
    }
}
