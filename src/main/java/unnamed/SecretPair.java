package unnamed;

/**
 * the current and the previous stored secret of a peer, held as a HashPair; either may be null
 */
public final class SecretPair extends HashPair {
    public SecretPair(byte[] first, byte[] second) {
        super(first, second);
    }
}
