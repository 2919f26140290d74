package unnamed;

/**
 * the current and the previous stored secret of a peer; either may be null
 */
public final class SecretPair {
    private final byte[] first;
    private final byte[] second;

    public SecretPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getFirst() {
        return this.first;
    }

    public byte[] getSecond() {
        return this.second;
    }
}
