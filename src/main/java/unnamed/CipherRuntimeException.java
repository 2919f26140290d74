package unnamed;

/**
 * carries a checked cipher, encoding or Base64 failure out of EncryptedPreferences unchecked
 */
public class CipherRuntimeException extends RuntimeException {

    public CipherRuntimeException(Throwable cause) {
        super(cause);
    }
}
