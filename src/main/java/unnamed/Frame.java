/*
 * Wraps a byte buffer laid out as a 12-byte header followed by a payload, with length counting
 * both. The header has 'S' and 'V' at bytes 8 and 9 and a sequence number written and read at
 * offset 2 through ByteUtils. For example, new Frame(160) allocates 172 bytes. copyPayload can
 * then set length to any payload size plus 12, but it never grows the buffer.
 */
package unnamed;

public class Frame {

    protected int length;
    protected byte[] buffer;

    public Frame(int payloadLength) {
        length = payloadLength + 12;
        buffer = new byte[length];
        initHeader();
    }


    /**
     * Wraps the given array without copying, so later writes to that array show through this
     * frame.
     */
    public Frame(byte[] buffer, int length) {
        this.buffer = buffer;
        this.length = length;
    }

    /**
     * Copies the first length bytes into a new array, so the frame keeps its own data.
     */
    public Frame(byte[] buffer, int length, boolean clone) {
        this.buffer = new byte[length];
        this.length = length;
        System.arraycopy(buffer, 0, this.buffer, 0, length);
    }

    private void initHeader() {

        buffer[8] = 'S';
        buffer[9] = 'V';
    }

    public void copyPayload(byte[] buf, int length) {
        System.arraycopy(buf, 0, buffer, 12, length);
        this.length = length + 12;
    }

    public void setSequence(int sequence) {
        ByteUtils.writeShort(buffer, 2, sequence);
    }

    /**
     * Returns a fresh copy of the bytes after the header.
     */
    public byte[] getPayload() {
        int payloadLength = length - 12;
        byte[] payload = new byte[payloadLength];
        System.arraycopy(buffer, 12, payload, 0, payloadLength);
        return payload;
    }

    public void setPayload(byte[] payload) {
        copyPayload(payload, payload.length);
    }

    public int getSequence() {
        return ByteUtils.readShort(buffer, 2);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }
}
