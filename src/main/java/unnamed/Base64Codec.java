/*
 * Encodes byte arrays to Base64 text three bytes at a time through encode3to4. Decodes text by
 * gathering four significant characters at a time through the DECODABET lookup and decode4to3.
 * DECODABET is filled once in the static block and read by both decoding methods.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Standard-alphabet Base64. Option bits as Base64OutputStream reads them: 1 encode, 8 break lines
 * every 76 characters; 0 gives one unbroken line.
 */
public class Base64Codec {

    private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    // -9 invalid, -5 white space, -1 the padding '=', otherwise the 6-bit value
    private static final byte[] DECODABET = new byte[128];

    static {
        java.util.Arrays.fill(DECODABET, (byte) -9);
        // Marking white space -5 lets decode skip it, while every character not listed keeps -9
        // and is rejected.
        DECODABET[' '] = DECODABET['\t'] = DECODABET['\n'] = DECODABET['\r'] = -5;
        DECODABET['='] = -1;
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODABET[ALPHABET[i]] = (byte) i;
        }
    }

    public static byte[] getDecodabet(int options) {
        return DECODABET;
    }

    /**
     * Writes the first numSigBytes (1 to 3) of threeBytes into b4 as four characters, padded with
     * '='.
     */
    public static byte[] encode3to4(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
        // Packs up to three bytes into 24 bits, with missing bytes as zero. For example "Man",
        // 0x4D616E, gives the 6-bit groups 19, 22, 5 and 46, that is "TWFu".
        int n = (threeBytes[0] & 0xFF) << 16
                | (numSigBytes > 1 ? (threeBytes[1] & 0xFF) << 8 : 0)
                | (numSigBytes > 2 ? threeBytes[2] & 0xFF : 0);
        b4[0] = ALPHABET[n >>> 18];
        b4[1] = ALPHABET[(n >>> 12) & 0x3F];
        b4[2] = numSigBytes > 1 ? ALPHABET[(n >>> 6) & 0x3F] : (byte) '=';
        b4[3] = numSigBytes > 2 ? ALPHABET[n & 0x3F] : (byte) '=';
        return b4;
    }

    /**
     * Decodes four characters at srcOffset into destination; returns the number of bytes
     * written (1 to 3).
     */
    public static int decode4to3(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) throws IOException {
        int n = 0;
        int chars = 0;
        for (int i = 0; i < 4; i++) {
            byte v = DECODABET[source[srcOffset + i] & 0x7F];
            if (v < 0) {
                // '=' may appear only as the third or fourth character. Any other negative entry,
                // or '=' in first or second place, ends in an exception.
                if (v != -1 || i < 2) {
                    throw new IOException("Invalid Base64 quantum.");
                }
                break;
            }
            n |= v << (18 - 6 * i);
            chars++;
        }
        for (int i = 0; i < chars - 1; i++) {
            // The byte cast keeps the low eight bits. "TWE=" gives chars 3 and n built from 19, 22
            // and 4, which yields two bytes, 77 and 97, "Ma".
            destination[destOffset + i] = (byte) (n >>> (16 - 8 * i));
        }
        return chars - 1;
    }

    public static String encode(byte[] source) {
        return new String(encodeBytes(source, 0));
    }

    public static String encodeToString(byte[] source, int options) throws IOException {
        return new String(encodeBytes(source, options), "US-ASCII");
    }

    private static byte[] encodeBytes(byte[] source, int options) {
        // Sized for four output bytes per three input bytes plus room for padding; the stream
        // grows if line breaks need more.
        ByteArrayOutputStream out = new ByteArrayOutputStream(source.length * 4 / 3 + 4);
        byte[] b4 = new byte[4];
        byte[] three = new byte[3];
        int line = 0;
        for (int i = 0; i < source.length; i += 3) {
            int n = Math.min(3, source.length - i);
            System.arraycopy(source, i, three, 0, n);
            out.write(encode3to4(b4, three, n, options), 0, 4);
            line += 4;
            // A newline is added after every 19 quanta (76 characters), but never after the last
            // quantum.
            if ((options & 0x8) != 0 && line >= 76 && i + 3 < source.length) {
                out.write('\n');
                line = 0;
            }
        }
        return out.toByteArray();
    }

    public static byte[] decode(String s) throws IOException {
        return decode(s, 0);
    }

    /**
     * White space is skipped; decoding stops at the first quantum that ends in '='.
     */
    public static byte[] decode(String s, int options) throws IOException {
        byte[] source = s.getBytes("US-ASCII");
        ByteArrayOutputStream out = new ByteArrayOutputStream(source.length * 3 / 4);
        byte[] b4 = new byte[4];
        byte[] three = new byte[3];
        int pos = 0;
        for (byte b : source) {
            byte v = DECODABET[b & 0x7F];
            if (v == -5) {
                continue;
            }
            if (v == -9) {
                throw new IOException("Invalid character in Base64 data.");
            }
            b4[pos++] = b;
            if (pos == 4) {
                int n = decode4to3(b4, 0, three, 0, options);
                out.write(three, 0, n);
                pos = 0;
                // A quantum that yields fewer than three bytes held padding, so the rest of the
                // input is not read.
                if (n < 3) {
                    break;
                }
            }
        }
        // Leftover characters that do not fill a quantum, such as "TWE" without its '=', are
        // rejected.
        if (pos != 0) {
            throw new IOException("Base64 input not properly padded.");
        }
        return out.toByteArray();
    }
}
