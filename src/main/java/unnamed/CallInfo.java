package unnamed;

/**
 * the short authentication string of a call and whether the user has confirmed it
 */
public class CallInfo {
    public final String sas;
    public final boolean verified;

    public CallInfo(String sas, boolean verified) {
        this.sas = sas;
        this.verified = verified;
    }
}
