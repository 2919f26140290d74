/*
 * Checked exception carrying an int error code; the copy constructor keeps the code and wraps the
 * original as its cause.
 */
package unnamed;

public class VoiceException extends Exception {
    private final int errorCode;

    public VoiceException(int errorCode) {
        this.errorCode = errorCode;
    }

    public VoiceException(VoiceException voiceException) {
        super(voiceException);
        this.errorCode = voiceException.errorCode;
    }
}
