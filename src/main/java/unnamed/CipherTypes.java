package unnamed;

/**
 * the cipher and key-length ids the server and the peers exchange; unknown ids fall back to AES
 * with 16-byte keys, as CipherSpec.fromNegotiation does
 */
public final class CipherTypes {

    private static final String[] CIPHERS = {"AES"};

    private static final int[] KEY_LENGTHS = {16, 24, 32};

    private CipherTypes() {
    }

    public static String cipherName(int id) {
        return id >= 0 && id < CIPHERS.length ? CIPHERS[id] : CIPHERS[0];
    }

    public static int keyLengthFor(int id) {
        return id >= 0 && id < KEY_LENGTHS.length ? KEY_LENGTHS[id] : KEY_LENGTHS[0];
    }

    public static int parseCipherId(String name) {
        for (int i = 0; i < CIPHERS.length; i++) {
            if (CIPHERS[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    public static int keyIndexFor(int keySize) {
        for (int i = 0; i < KEY_LENGTHS.length; i++) {
            if (KEY_LENGTHS[i] == keySize) {
                return i;
            }
        }
        return 0;
    }
}
