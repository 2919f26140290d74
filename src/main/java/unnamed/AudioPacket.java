/*
 * Received audio frame with its payload, timestamp and sequence number, ordered by timestamp
 * alone.
 */
package unnamed;

public class AudioPacket implements Comparable {
    public long timestamp;
    public byte[] data;
    public long sequence;

    public AudioPacket(byte[] data, long timestamp, long sequence) {
        this.data = data;
        this.timestamp = timestamp;
        this.sequence = sequence;
    }

    public int compareByTime(AudioPacket audioPacket) {
        // Explicit comparisons avoid the overflow that subtracting two longs could cause.
        return this.timestamp < audioPacket.timestamp ? -1 : this.timestamp > audioPacket.timestamp ? 1 : 0;
    }

    @Override
    public int compareTo(Object obj) {
        // Comparing with anything other than an AudioPacket throws ClassCastException.
        return compareByTime((AudioPacket) obj);
    }

    @Override
    public int hashCode() {
        // Truncates the timestamp to int, so timestamps 2^32 apart share a hash.
        return (int) this.timestamp;
    }
}
