/*
 * Keeps two byte arrays in final fields and returns them as given. HashedKeyPair leaves a slot
 * null when its secret is missing.
 */
package unnamed;

public class HashPair {

    private final byte[] first;

    private final byte[] second;

    public HashPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getFirst() {
        return first;
    }

    public byte[] getSecond() {
        return second;
    }

}
