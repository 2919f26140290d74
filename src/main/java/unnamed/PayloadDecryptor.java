package unnamed;

import java.io.IOException;

/**
 * Reads the "data" extra the host puts on an incoming call: the UTF-8 text of "|"-separated
 * fields (the third is the session id), Base64-encoded with the standard alphabet.
 */
public class PayloadDecryptor {

    /**
     * null when the text is not Base64
     */
    public String decrypt(String data) {
        try {
            return new String(Base64Codec.decode(data), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
