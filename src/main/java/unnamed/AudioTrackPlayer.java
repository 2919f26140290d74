package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import ru.zalvolia.voice.codec.Codec;

/**
 * Streams mono 16-bit PCM to the voice-call stream, pads with silence, and watches for a play head
 * that stops moving.
 */
public class AudioTrackPlayer {
    private AudioTrack track;
    private final boolean voiceMode;
    private final Context context;
    private long lastPositionTime;
    private short[] silenceBuffer;
    private final int idleTimeout;
    /**
     * The platform minimum plus 16000 bytes of headroom, computed once for all instances.
     */
    private static final int minBufferSize = 16000 + AudioTrack.getMinBufferSize(Codec.SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

    private int writtenFrames;
    private int lastPlayHead;

    public AudioTrackPlayer(Context context)
    {
        this.silenceBuffer = new short[2048];
        this.idleTimeout = 10000;
        this.context = context;
        this.voiceMode = Prefs.getStoredBoolean(context);
        // A failed mode switch is ignored. Communication mode is used only from API 11.
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(sdkVersion >= 11 ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        } catch (Throwable ignored) {
        }
        this.track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, Codec.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        // Can block the constructor for about five seconds.
        waitForInit();
    }

    private void waitForInit()
    {
        int attempts = 0;
        // State 1 means initialized. Polls every 100 ms and throws after 51 failed checks, about
        // 5.1 s.
        while (this.track.getState() != 1) {
            attempts += 1;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            if (attempts > 50) {
                throw new RuntimeException("AudioTrack did not initialize");
            }
        }
    }

    // refills with silence and resets the audio mode when playback has stalled
    private void checkUnderrun()
    {
        int playHead = this.track.getPlaybackHeadPosition();
        long now = SystemClock.uptimeMillis();
        // lastPositionTime advances only when the play head moves, so a stuck head accumulates
        // idle time.
        if (playHead != this.lastPlayHead) {
            this.lastPositionTime = now;
        }
        this.lastPlayHead = playHead;
        // Once the head has been still for more than 10 s, 2048 samples of silence are written on
        // every check until it moves again.
        if ((now - this.lastPositionTime) > ((long) this.idleTimeout)) {
            write(this.silenceBuffer, this.silenceBuffer.length);
            // In voice mode the audio mode is also reset to 0, the normal mode.
            if (this.voiceMode) {
                try {
                    ((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private void releaseTrack()
    {
        if (this.track != null) {
            this.track.release();
        }
    }

    /**
     * Frames written minus frames played. Example: 5000 written with the head at 3000 leaves 2000
     * pending.
     */
    public int pendingFrames()
    {
        return (this.writtenFrames - this.track.getPlaybackHeadPosition());
    }

    public void write(short[] samples, int length)
    {
        if (length != 0) {
            // AudioTrack.write returns a negative error code on failure, which adds nothing.
            int written = this.track.write(samples, 0, length);
            if (written > 0) {
                this.writtenFrames = (this.writtenFrames + written);
            }
        }
    }

    public void ensurePlaying()
    {
        // 3 means playing. A stopped or paused track is restarted, its idle time counted from now,
        // and primed with 2048 samples of silence.
        if (this.track.getPlayState() != 3) {
            this.track.play();
            this.lastPositionTime = SystemClock.uptimeMillis();
            write(this.silenceBuffer, this.silenceBuffer.length);
        }
        checkUnderrun();
    }

    public void release()
    {
        releaseTrack();
    }
}
