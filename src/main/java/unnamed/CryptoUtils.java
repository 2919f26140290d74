package unnamed;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.util.encoders.Hex;

/**
 * key material for the per-WMID encrypted storage
 */
public class CryptoUtils {

    /**
     * SHA-1 of the UTF-8 text as 40 lower-case hex digits; null when it cannot be computed
     */
    public static String digest(String text) {
        try {
            return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 32 random bytes; the storage cipher takes its IV from the first 16
     */
    public static byte[] generateKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static String encode(byte[] key) {
        return Base64Codec.encode(key);
    }

    /**
     * null when the text is not Base64
     */
    public static byte[] decode(String text) {
        try {
            return Base64Codec.decode(text);
        } catch (IOException e) {
            return null;
        }
    }
}
