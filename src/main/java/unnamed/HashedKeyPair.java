/*
 * At construction, computes a short HMAC-SHA256 tag of one base string under each of the two
 * secrets in a SecretPair and stores both as a HashPair. A missing secret gives a null tag in that
 * slot. Subclasses supply compute, and matches treats any non-null result from it as a match.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class HashedKeyPair {

    protected final SecretPair keys;
    protected final HashPair hashes;

    public HashedKeyPair(String baseString, SecretPair keys) {
        this.keys = keys;
        this.hashes = computeHashes(baseString, keys);
    }

    private HashPair computeHashes(String standardString, SecretPair keys) {
        byte[] keyA = keys.getFirst();
        byte[] keyB = keys.getSecond();

        byte[] bufFirst = keyA != null ? hmac(standardString, keyA) : null;
        byte[] bufSecond = keyB != null ? hmac(standardString, keyB) : null;
        return new HashPair(bufFirst, bufSecond);
    }

    // HMAC-SHA256 of the string, truncated to its first 8 bytes
    private byte[] hmac(String baseString, byte[] key) {
        // Any NoSuchAlgorithmException, InvalidKeyException or UnsupportedEncodingException is
        // rethrown as an AssertionError, so callers see no checked exception.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] full = mac.doFinal(baseString.getBytes("UTF-8"));
            byte[] result = new byte[8];
            System.arraycopy(full, 0, result, 0, result.length);
            return result;
        }
        catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        catch (InvalidKeyException e) {
            throw new AssertionError(e);
        }
        catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public HashPair getHashes() {
        return hashes;
    }

    public abstract byte[] compute(byte[] buffer, byte[] data);

    /**
     * Depends only on whether compute returns null; the returned bytes are not compared with
     * anything here.
     */
    public boolean matches(byte[] buffer, byte[] data) {
        byte[] bytes = compute(buffer, data);
        return bytes != null;
    }

}
