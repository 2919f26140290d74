package unnamed;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * encrypts or decrypts a SecurePacket's payload in place with the spec's CTR transformation; the
 * IV is the salt with the packet's extended sequence added into its last bytes, padded with zero
 * counter bytes to the block size. Counts the packets (encode stat) and payload bytes (decode
 * stat) it has processed since the last reset.
 */
public class CodecStream {

    private final CipherSpec spec;
    private final SecretKeySpec key;
    private final byte[] salt;
    private final Cipher cipher;
    private long packets;
    private long bytes;

    public CodecStream(CipherSpec spec, byte[] key, byte[] salt) {
        this.spec = spec;
        this.key = new SecretKeySpec(key, 0, spec.keySize, spec.algorithm);
        this.salt = Arrays.copyOf(salt, spec.ivSize);
        try {
            this.cipher = Cipher.getInstance(spec.transformation);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private byte[] iv(long sequence) {
        byte[] iv = Arrays.copyOf(this.salt, this.spec.blockSize);
        for (int i = this.spec.ivSize - 1; i >= this.spec.ivSize - 8; i--) {
            iv[i] ^= (byte) sequence;
            sequence >>>= 8;
        }
        return iv;
    }

    public synchronized void encode(SecurePacket packet) {
        int length = packet.getPayloadLength() - 12;
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv(packet.getSequence2())));
            this.cipher.doFinal(packet.getBuffer(), 12, length, packet.getBuffer(), 12);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        this.packets++;
        this.bytes += length;
    }

    // CTR runs the same way in both directions
    public void decode(SecurePacket packet) {
        encode(packet);
    }

    public void encrypt(SecurePacket packet) {
        encode(packet);
    }

    public void decrypt(SecurePacket packet) {
        encode(packet);
    }

    public CipherSpec getSpec() {
        return this.spec;
    }

    public synchronized void reset() {
        this.packets = 0;
        this.bytes = 0;
    }

    public long getEncodeStat() {
        return this.packets;
    }

    public long getDecodeStat() {
        return this.bytes;
    }
}
