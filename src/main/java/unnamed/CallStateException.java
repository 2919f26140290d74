package unnamed;

/**
 * the call ended on the relay; the message is the relay's 43-byte notice, whose reason 0200 is a
 * hang-up by the other phone (graceful), any other reason a failure
 */
public class CallStateException extends Exception {

    static final String PREFIX = "{\"ring\":{\"state\":\"CLOSED\",\"reason\":\"";

    /** what the relay sends the other phone when one side hangs up */
    public static final String HANGUP = PREFIX + "0200\"}}";

    public CallStateException(String message) {
        super(message);
    }

    public boolean isGraceful() {
        String message = getMessage();
        return message != null && message.startsWith(HANGUP);
    }

    public static boolean matches(String text) {
        return text != null && 43 == text.length() && text.startsWith(PREFIX) && text.endsWith("\"}}");
    }

    // the frame's buffer may be longer than the 43 bytes received, so only those are read
    public static boolean isError(byte[] bytes) {
        return bytes != null && bytes.length >= 43 && matches(new String(bytes, 0, 43));
    }
}
