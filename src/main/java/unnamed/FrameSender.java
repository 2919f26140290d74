/*
 * Drains the shared audio queue two packets at a time. It joins their data into one payload and
 * sends it through a CipherSession with a running sequence number. Nothing is sent while fewer
 * than two packets are queued.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayDeque;

public class FrameSender {

    private int sequence = 0;

    private final byte[] buffer = new byte[1024 * 2];

    private final SecurePacket frame = new SecurePacket(buffer.length);

    private long sentCount = 0;

    private CipherSession sink;

    private ArrayDeque queue;

    public FrameSender(ArrayDeque queue, CipherSession sink) {
        this.sink = sink;
        this.queue = queue;
    }

    // sends two queued packets together as one frame
    public void send() throws IOException {
        int count;
        synchronized (queue) {
            count = queue.size();
        }
        final int remaining = 2;
        if (count < remaining) {
            return;
        }
        int offset = 0;
        for (int i = 0; i < remaining; i++) {
            AudioPacket audioPacket;
            synchronized (queue) {
                // The size check and the poll take the lock separately. If the queue empties in
                // between, the method returns and sends nothing, including a packet already
                // copied.
                audioPacket = (AudioPacket) queue.pollFirst();
            }
            if (audioPacket == null) {
                return;
            }
            byte[] rawData = audioPacket.data;
            // The 2048-byte buffer must hold both packets. For example, two 160-byte packets fill
            // offsets 0 to 319.
            System.arraycopy(rawData, 0, buffer, offset, rawData.length);
            offset += rawData.length;
        }
        frame.copyPayload(buffer, offset);
        frame.setSequence(sequence);
        // Sequence and count advance only when encodeAndSend reports success, so after a failure
        // the next frame reuses the same sequence number.
        if (sink.encodeAndSend(frame)) {
            ++sentCount;
            ++sequence;
        }
    }

    public long getSentCount() {
        return sentCount;
    }

}
