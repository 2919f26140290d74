/*
 * Holds the cipher, MAC authenticator and sequence counter for one direction of a call, built from
 * a spec, a cipher key, a MAC key and a salt. CipherSession keeps one per direction, so each
 * direction extends its own sequence numbers.
 */
package unnamed;

public class CryptoChannel {

    private PacketAuthenticator mac;
    private CodecStream cipher;
    private SequenceCounter counter = new SequenceCounter();

    public CryptoChannel(CipherSpec spec, byte[] cipherKey, byte[] macKey, byte[] salt) {
        this.cipher = new CodecStream(spec, cipherKey, salt);
        this.mac = new PacketAuthenticator(macKey);
    }

    public CodecStream getCipher() {
        return this.cipher;
    }

    public void encryptPacket(SecurePacket packet) {
        this.cipher.encrypt(packet);
    }

    public void decryptPacket(SecurePacket packet) {
        this.cipher.decrypt(packet);
    }

    public void signPacket(SecurePacket packet) {
        this.mac.sign(packet);
    }

    public boolean verifyPacket(SecurePacket packet) {
        return this.mac.verify(packet);
    }

    public void stampSequence(SecurePacket packet) {
        this.counter.stamp(packet);
    }
}
