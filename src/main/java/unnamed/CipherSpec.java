/*
 * Describes the symmetric cipher a call uses: algorithm, transformation string, and key, block and
 * IV sizes. fromNegotiation chooses it from the peer's hello and the local session's cipher and
 * key-length ids, and create fills in CTR mode with no padding.
 */
package unnamed;

import android.content.Context;

import ru.zalvolia.voice.signaling.Session;

public class CipherSpec {

    public final String algorithm;

    public final String transformation;

    public final int keySize;

    public final int blockSize;

    public final int ivSize;

    private CipherSpec(String algorithm, String transformation, int keySize, int blockSize, int ivSize) {
        this.algorithm = algorithm;
        this.transformation = transformation;
        this.keySize = keySize;
        this.blockSize = blockSize;
        this.ivSize = ivSize;
    }

    private static final int blockSizeOf(String str) {
        // Every algorithm is given a 16-byte block.
        return 16;
    }

    public static CipherSpec fromNegotiation(Context context, String peerHello, Session session) {
        String algorithm = "AES";
        int keySize = 16;
        String[] fields = peerHello.split(" ");
        // A hello with fewer than four space-separated fields falls back to AES with a 16-byte
        // key; fields 2 and 3 must be integers, or parseInt throws.
        if (fields.length < 4) {
            return create(algorithm, keySize);
        }
        int peerCipher = Integer.parseInt(fields[2]);
        int peerKeyLength = Integer.parseInt(fields[3]);
        int localCipher = session.cipherId;
        int localKeyLength = session.keyLengthId;
        // the lower cipher wins and brings its key length; on a tie the smaller key length is used
        if (peerCipher == localCipher) {
            if (localKeyLength >= peerKeyLength) {
                localKeyLength = peerKeyLength;
            }
        } else if (localCipher < peerCipher) {
            peerCipher = localCipher;
        } else {
            localKeyLength = peerKeyLength;
        }
        // Example: peer cipher 2 with key length 3 against local cipher 1 with key length 5 gives
        // cipher 1 with key length 5; if both ciphers are 2, it gives key length 3.
        return create(CipherTypes.cipherName(peerCipher), CipherTypes.keyLengthFor(localKeyLength));
    }

    public static CipherSpec create(String algorithm, int keySize) {
        String s = algorithm + "/CTR/NoPadding";
        int dl = blockSizeOf(algorithm);

        // The IV size is two bytes less than the block, so 14 for every algorithm here.
        return new CipherSpec(algorithm, s, keySize, dl, dl - 2);
    }
}
