package unnamed;

/**
 * big-endian 16-bit fields of the frame header
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    // e.g. bytes 0x01 0x02 give 258; the value is unsigned, 0 to 65535
    public static int readShort(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
    }

    public static void writeShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }
}
