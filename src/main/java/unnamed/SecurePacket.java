/*
 * Frame for encrypted media: a 12-byte header with the type in byte 7, followed by the payload and
 * a 20-byte trailing tag. The extended sequence number is kept beside the buffer.
 */
package unnamed;

public class SecurePacket extends Frame {
    private long sequence;

    public SecurePacket(int payloadLength) {
        super(payloadLength + 20);
    }

    public SecurePacket(Frame frame) {
        super(frame.getBuffer(), frame.getLength());
    }

    public void setType(int type) {
        this.buffer[7] = (byte) type;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setTag(byte[] tag) {
        System.arraycopy(tag, 0, this.buffer, this.length - 20, tag.length);
    }

    @Override
    public void copyPayload(byte[] src, int srcPos) {
        super.copyPayload(src, srcPos);
        // Reserves room for the tag after the copied bytes.
        this.length += 20;
    }

    public byte[] getTag() {
        byte[] result = new byte[20];

        System.arraycopy(this.buffer, this.length - 20, result, 0, result.length);
        return result;
    }

    @Override
    public byte[] getPayload() {
        // Example: a length of 172 gives a 140-byte payload starting at byte 12.
        int length = (this.length - 12) - 20;
        byte[] result = new byte[length];

        System.arraycopy(this.buffer, 12, result, 0, result.length);
        return result;
    }

    public long getSequence2() {
        return this.sequence;
    }

    public byte[] getBuffer2() {
        return this.buffer;
    }

    public int getPayloadLength() {
        return this.length - 20;
    }

    public int getType() {
        // Read back as a signed byte, so a type of 200 returns -56.
        return this.buffer[7];
    }
}
