/*
 * Callbacks through which a call thread reports session setup, progress and state codes, call
 * outcomes, mute and volume changes and errors to its host. The host in turn supplies caller and
 * callee ids, state flags and whether the call is active.
 */
package unnamed;

import ru.zalvolia.voice.signaling.Session;

public interface CallEventListener {

    void onSessionReady(KeyAgreementState keyAgreement, Session session);

    void onProgress(int status);

    void onStateChanged(int status);

    void onMuteChanged(boolean mute);

    void onVolumeChanged(float level);

    void onError(String reason, Throwable throwable);

    void onFailure(String reason, Throwable throwable);

    void onStatusCode(int code);

    void onConnecting();

    void onRinging();

    void onAnswered();

    void onEnded();

    void onRejected();

    void onBusy();

    void onTimeout();

    void onCancelled();

    void onNotFound();

    void onConnected();

    void onHeld();

    void onResumed();

    void onFinished();

    String getCallerId();

    String getCalleeId();

    void onReconnecting();

    void onDisconnected();

    int getStateFlags();

    boolean isActive();
}
