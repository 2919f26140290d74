package unnamed;

public class SequenceCounter {

    private long last = 0;

    // extends a wrapping 16-bit sequence number to a running 64-bit value
    public long next(short value) {
        // e.g. last 65535 and value 0 give delta 1, so the result is 65536
        short delta = (short) (value - this.last);
        this.last += delta;
        return this.last;
    }

    public void stamp(SecurePacket packet) {
        packet.setSequence(next((short) packet.getSequence()));
    }
}
