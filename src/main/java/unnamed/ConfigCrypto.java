/*
 * Decrypts hex-encoded triple-DES data through DesEdeCipher. The key is a fixed slice of a server
 * time string, and the IV comes from a Base64 string with one byte overwritten.
 */
package unnamed;

import java.io.IOException;

import org.bouncycastle.crypto.InvalidCipherTextException;

public class ConfigCrypto {
	private static final String extractKey(String serverTime) {
		// Takes the 24 characters at indexes 5 through 28, and a string of 29 or fewer characters
		// gives an empty key.
		return serverTime.length() > 29 ? serverTime.substring(5, 5+24) : "";
	}

	public static String decryptString(String serverTime, String base64, String inputHex) throws IOException, InvalidCipherTextException {
		String key = extractKey(serverTime);
		byte[] init = decodeKey(base64);
		byte[] bs = inputHex.getBytes();

		String result = DesEdeCipher.transformToString(key, init, bs, false, true);
		return result;
	}

	public static byte[] processBytes(String key, byte[] seed, byte[] buffer, boolean encode) throws InvalidCipherTextException {
		return DesEdeCipher.transform(key, seed, buffer, encode, false);
	}

    private final static byte[] decodeKey(String base64) throws IOException {
        byte[] bytes = Base64Codec.decode(base64, 0);

        if (bytes.length > 3) {
            // Only arrays of at least four bytes are patched, and shorter ones are returned
            // unchanged.
            bytes[3] = 7;
        }
        return bytes;
    }
}
