package unnamed;

/**
 * what the screen shows of the key agreement: the short authentication string, whether the peer
 * was confirmed in an earlier call, and the cipher in use as the config text (e.g. "AES-128")
 */
public class KeyAgreementState {

    public final String sas;

    public final boolean verified;

    private String config;

    public KeyAgreementState(String sas, boolean verified, String config) {
        this.sas = sas;
        this.verified = verified;
        this.config = config;
    }

    public String getConfig() {
        return this.config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
