/*
 * Runs triple-DES in CBC mode with block padding through Bouncy Castle, and can hex-decode the
 * ciphertext on input or hex-encode it on output.
 */
package unnamed;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

final class DesEdeCipher {
	static byte[] transform(String key, byte[] initVector, byte[] dataIn, boolean encrypt, boolean decodeDataInHex) throws InvalidCipherTextException {
		DESedeEngine desEdeEngine = new DESedeEngine();
	    BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(desEdeEngine));
	    // Key bytes come from the string in the platform default charset, and a null initVector
	    // passes only the key with no explicit IV.
	    cipher.init(encrypt, initVector!=null ? new ParametersWithIV(new KeyParameter(key.getBytes()), initVector) : new KeyParameter(key.getBytes()));

	    byte[] dataBytes = dataIn;
	    if( !encrypt && decodeDataInHex ){
	        // Hex decoding applies only when decrypting, so an encrypting call ignores
	        // decodeDataInHex.
	        dataBytes = Hex.decode(dataBytes);
	    }

	    byte[] buffer = new byte[cipher.getOutputSize(dataBytes.length)];
	    int off = cipher.processBytes(dataBytes, 0, dataBytes.length, buffer, 0);
	    off += cipher.doFinal(buffer, off);

	    // getOutputSize is only an upper bound, so the result is trimmed to the bytes actually
	    // written. Decrypting 16 bytes, for instance, yields at most 15 once the padding is
	    // removed.
	    return Arrays.copyOf(buffer, off);
	}

	static String transformToString(String key, byte[] initVector, byte[] recordBytes, boolean encrypt, boolean encodeDecode) throws InvalidCipherTextException {
		byte[] result = transform(key, initVector, recordBytes, encrypt, encodeDecode);
		// Only an encrypting call with encodeDecode set returns hex. Every other call turns the
		// bytes into a string and trims surrounding whitespace.
		return encrypt && encodeDecode ? new String(Hex.encode(result)) : new String(result).trim();
	}
}
