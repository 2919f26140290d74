package unnamed;

/**
 * the other phone did not complete the key agreement in time; CallThread reports it as rejected
 */
public class CallTimeoutException extends CallStateException {

    public CallTimeoutException(String message) {
        super(message);
    }
}
