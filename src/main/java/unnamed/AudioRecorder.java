package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;

import ru.zalvolia.voice.codec.Codec;

/**
 * Single shared recorder capturing mono 16-bit PCM. Its buffer is sized for 8000 Hz.
 */
class AudioRecorder {
    private static int audioSource = 0;
    private AudioRecord audioRecord;
    public static AudioRecorder INSTANCE;
    private int bufferSize;
    private final int sampleRate;

    static {
        AudioRecorder.INSTANCE = new AudioRecorder();
    }

    private AudioRecorder()
    {
        this.audioRecord = null;
        this.sampleRate = 8000;
        if (Build.VERSION.SDK_INT >= 11) {
            // Source 7 is the voice-communication source, which exists only from API 11. Older
            // devices keep the default source, 0.
            AudioRecorder.audioSource = 7;
        }
        // Adds 8000 bytes of slack to the platform minimum, and start() multiplies the result by
        // ten. Example: a minimum of 640 gives 8640 here and 86400 bytes for the recorder.
        this.bufferSize = AudioRecord.getMinBufferSize(Codec.SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) + 8000;
    }

    /**
     * offset is ignored and samples always land from index 0. -3 is returned while no recorder
     * exists.
     */
    public int read(short[] samples, int offset, int length)
    {
        int result;
        if (this.audioRecord == null) {
            result = -3;
        } else {
            result = this.audioRecord.read(samples, 0, length);
        }
        return result;
    }

    public boolean start()
    {
        this.audioRecord = new AudioRecord(AudioRecorder.audioSource, Codec.SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, (this.bufferSize * 10));
        boolean initialized = false;
        // State 0 means uninitialized. Any other state counts as a successful creation.
        if (this.audioRecord.getState() != 0) {
            initialized = true;
        }
        return initialized;
    }

    /**
     * Releases any existing recorder before creating a new one. stop is called only when the
     * recording state is not 1, which means stopped.
     */
    public boolean restart()
    {
        boolean started = true;
        if (this.audioRecord != null) {
            int state = this.audioRecord.getState();
            if (state != 0) {
                if (this.audioRecord.getRecordingState() != 1) {
                    this.audioRecord.stop();
                }
                this.audioRecord.release();
            }
        }
        if (!start()) {
            started = false;
        } else {
            this.audioRecord.startRecording();
        }
        return started;
    }

    public void stop()
    {
        // Errors from stop are ignored, and the recorder is released either way.
        if (this.audioRecord != null) {
            try {
                this.audioRecord.stop();
            } catch (Throwable ignored) {
            } finally {
                this.audioRecord.release();
            }
        }
    }
}
