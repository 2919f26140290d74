package unnamed;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * a key-agreement message: the frame header marked 'Z','H' in bytes 0-1, a CRC32 of the payload in
 * bytes 4-7, and a text payload of space-separated fields, the first naming the message
 */
public class HandshakePacket extends Frame {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    public HandshakePacket(String text) {
        super(text.length());
        copyPayload(text.getBytes(ASCII), text.length());
    }

    public HandshakePacket(Frame frame) {
        super(frame.getBuffer(), frame.getLength(), true);
    }

    private long checksum() {
        CRC32 crc = new CRC32();
        crc.update(this.buffer, 12, this.length - 12);
        return crc.getValue();
    }

    public void prepare() {
        this.buffer[0] = 'Z';
        this.buffer[1] = 'H';
        long crc = checksum();
        ByteUtils.writeShort(this.buffer, 4, (int) (crc >>> 16));
        ByteUtils.writeShort(this.buffer, 6, (int) crc);
    }

    public boolean isValid() {
        return this.length > 12 && this.buffer[0] == 'Z' && this.buffer[1] == 'H'
                && this.buffer[8] == 'S' && this.buffer[9] == 'V'
                && ((long) ByteUtils.readShort(this.buffer, 4) << 16 | ByteUtils.readShort(this.buffer, 6)) == checksum();
    }

    public String getText() {
        return new String(this.buffer, 12, this.length - 12, ASCII);
    }
}
