package unnamed;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Robolectric's AudioTrack takes byte writes only: this one passes AudioTrackPlayer's short writes
 * on as bytes (so ShadowAudioTrack's data listeners hear them) and moves the play head at 8000 Hz
 * from play() on, as a device does. Listed in robolectric.properties, so that every test shares
 * one sandbox: the native codec1 library loads in one class loader only.
 */
@Implements(AudioTrack.class)
public class ShadowVoiceTrack extends ShadowAudioTrack {
    private long playedFrom;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[2 * size];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, offset, size);
        int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
        return written < 0 ? written : written / 2;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        this.playedFrom = System.nanoTime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long played = this.playedFrom == 0 ? 0 : (System.nanoTime() - this.playedFrom) / 125000;
        return (int) Math.min(played, super.getPlaybackHeadPosition());
    }
}
