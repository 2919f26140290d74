/*
 * Wraps a UDP channel with per-direction crypto for a call. Handshake packets pass through send
 * and receive unencrypted. Media packets go through encodeAndSend and receiveData once initKeys
 * has built both CryptoChannels. Outgoing packets use the second key set and are sequence-stamped,
 * typed, encrypted and then signed. Incoming ones are checked for a server error frame, verified
 * with the first key set and only then decrypted.
 */
package unnamed;

import java.io.IOException;

public class CipherSession {

    private final UdpChannel transport;
    private CryptoChannel encoder;
    private CryptoChannel decoder;
    /**
     * Written into byte 7 of every outgoing secure packet.
     */
    private int sequenceOffset = 0;

    public CipherSession(UdpChannel transport) {
        this.transport = transport;
    }

    private void checkError(Frame frame) throws CallStateException {
        // only 43-byte frames are checked for an error message, which is thrown as
        // CallStateException; the buffer may be longer than the frame
        if (43 == frame.getLength()) {
            byte[] bytes = frame.getBuffer();
            if (CallStateException.isError(bytes)) {
                // The message is decoded from the first 43 bytes with the platform default
                // charset.
                throw new CallStateException(new String(bytes, 0, 43));
            }
        }
    }

    public void close() {
        this.transport.close();
    }

    public void sendStatus(int status) {
        this.transport.setTimeout(status);
    }

    /**
     * Must run before encodeAndSend or receiveData, which use both channels. The first spec and
     * keys build the channel that verifies and decrypts incoming packets; the second builds the
     * one that signs and encrypts outgoing ones.
     */
    public void initKeys(CipherSpec spec1, byte[] k1, byte[] k2, byte[] k3, CipherSpec spec2, byte[] k4, byte[] k5,
                         byte[] k6) {
        this.encoder = new CryptoChannel(spec1, k1, k2, k3);
        this.decoder = new CryptoChannel(spec2, k4, k5, k6);
    }

    public void send(HandshakePacket packet) throws IOException {
        packet.prepare();
        this.transport.send(packet);
    }

    /**
     * Encrypting before signing means the tag is computed over the encrypted packet, matching
     * receiveData, which verifies before it decrypts.
     */
    public boolean encodeAndSend(SecurePacket packet) throws IOException {
        this.decoder.stampSequence(packet);
        packet.setType(this.sequenceOffset);
        this.decoder.encryptPacket(packet);
        this.decoder.signPacket(packet);
        return this.transport.send(packet);
    }

    public HandshakePacket receive() throws IOException, CallStateException {
        // Returns null both when nothing arrives and when the frame is not a valid handshake
        // packet, so callers cannot tell the two apart.
        Frame frame = this.transport.receive(1, false);

        if (frame != null) {
            checkError(frame);
            HandshakePacket packet = new HandshakePacket(frame);
            if (packet.isValid()) {
                return packet;
            }
        }

        return null;
    }

    public void setSequenceOffset(int offset) {
        this.sequenceOffset = offset;
    }

    public SecurePacket receiveData(int timeout) throws IOException, CallStateException {
        Frame frame = this.transport.receive(timeout, true);

        if (frame != null) {
            checkError(frame);
            SecurePacket packet = new SecurePacket(frame);

            // Sequence extension and decryption happen only after the tag checks out, so a
            // rejected packet leaves the incoming counter unchanged.
            if (this.encoder.verifyPacket(packet)) {
                this.encoder.stampSequence(packet);
                this.encoder.decryptPacket(packet);
                return packet;
            }
        }

        return null;
    }

    public CryptoChannel getEncoder() {
        return this.encoder;
    }

    public CryptoChannel getDecoder() {
        return this.decoder;
    }
}
