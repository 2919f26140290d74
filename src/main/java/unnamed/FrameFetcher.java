/*
 * Each fetch call pulls one packet from a CipherSession and adds it to a shared queue as an
 * AudioPacket, while tracking a quality estimate and a status code. Quality comes from the share
 * of packets whose sequence value is not one past the previous one, mapped through SignalLevels.
 * Each change of quality goes back into the session with setSequenceOffset and is reported to the
 * application's listener. The queue is locked on its own monitor, so other code touching it must
 * synchronize on that same object.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayDeque;

import ru.zalvolia.voice._Application;

public class FrameFetcher {

    public FrameFetcher(Context context, ArrayDeque queue, CipherSession source) {
        this.source = source;
        this.queue = queue;
        _Application app = (_Application) context.getApplicationContext();
        listener = app.getServiceListener();
        if (listener != null) {
            listener.onReconnecting();
            listener.onDisconnected();
        }
    }

    private long lastTimestamp = 0;
    private long changeCount = 0;
    private long frameCount = 0;
    private int quality = 0;
    private int lastStatus = 0;

    private final ArrayDeque queue;

    private final CipherSession source;

    private final CallEventListener listener;

    public void fetch() throws IOException, CallStateException {
        SecurePacket packet = source.receiveData(2);
        if (packet != null) {
            ++frameCount;
            long ts = packet.getSequence2();
            // lastTimestamp holds the previous value plus one, because of the increment further
            // down. So 7 after 6 counts as no change, while 9 after 6, or a first packet other
            // than 0, counts as one.
            if (ts != lastTimestamp) {
                ++changeCount;
                lastTimestamp = ts;
            }
            int newQuality = quality;
            // quality is only estimated after the first 100 frames
            if (frameCount > 100) {
                // For example, 30 changes over 120 frames gives a ratio of 0.25 for SignalLevels.
                newQuality = SignalLevels.getSignalLevel((float) changeCount / (float) frameCount);
            }
            if (newQuality != quality) {
                quality = newQuality;
                source.setSequenceOffset(quality);
                if (listener != null) listener.onProgress(quality);
            }
            int statusCode = packet.getType();
            // The listener hears a status only when it differs from the last one seen, which
            // starts at 0.
            if (statusCode != lastStatus) {
                lastStatus = statusCode;
                if (listener != null) listener.onStatusCode(statusCode);
            }
            ++lastTimestamp;
            byte[] pcmu = packet.getPayload();
            AudioPacket buffer = new AudioPacket(pcmu, ts, ts);
            synchronized (queue) {
                queue.add(buffer);
            }
        }
    }

}
