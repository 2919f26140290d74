package unnamed;

/**
 * the keys of a finished key agreement: for each side the cipher key, MAC key and salt it sends
 * with; both phones hold the same result
 */
public class CallResult {

    private final CipherSpec spec;
    private final byte[][] initiator;
    private final byte[][] responder;

    // each side's keys as {cipher key, MAC key, salt}
    public CallResult(CipherSpec spec, byte[][] initiator, byte[][] responder) {
        this.spec = spec;
        this.initiator = initiator;
        this.responder = responder;
    }

    public CipherSpec getCipherSpec() {
        return this.spec;
    }

    public byte[] getInitiatorCipherKey() {
        return this.initiator[0];
    }

    public byte[] getInitiatorMacKey() {
        return this.initiator[1];
    }

    public byte[] getInitiatorSalt() {
        return this.initiator[2];
    }

    public byte[] getResponderCipherKey() {
        return this.responder[0];
    }

    public byte[] getResponderMacKey() {
        return this.responder[1];
    }

    public byte[] getResponderSalt() {
        return this.responder[2];
    }
}
