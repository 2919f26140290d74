package unnamed;

/**
 * the relay connection broke off; CallThread reports it as busy
 */
public class ConnectionLostException extends CallStateException {

    public ConnectionLostException(String message) {
        super(message);
    }
}
