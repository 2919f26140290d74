/*
 * Moves received packets from a shared queue into its own jitter buffer, then drives one playback
 * step. pump holds the queue's lock only while polling, so adding to the buffer runs unlocked.
 * process runs once per pump, after the queue is drained.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayDeque;

import ru.zalvolia.voice.codec.Codec;

public class PacketFeeder {
    private final JitterBuffer jitter;
    private final AudioSender sender;
    private final ArrayDeque queue;

    public PacketFeeder(ArrayDeque queue, Codec codec, Context context) {
        this.jitter = new JitterBuffer(codec, context);
        this.sender = new AudioSender(context, this.jitter, new AudioTrackPlayer(context));
        this.queue = queue;
    }

    public void pump() {
        while (true) {
            AudioPacket audioPacket;
            synchronized (this.queue) {
                audioPacket = (AudioPacket) this.queue.pollFirst();
            }
            if (audioPacket != null) {
                this.jitter.addPacket(audioPacket);
            } else {
                this.sender.process();
                return;
            }
        }
    }

    public void release() {
        if (this.sender != null) {
            // Releases the playback sink first, then has the jitter buffer save its learned
            // target.
            this.sender.release();
        }
        if (this.jitter != null) {
            this.jitter.reset();
        }
    }
}
