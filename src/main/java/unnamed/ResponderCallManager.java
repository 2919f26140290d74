/*
 * Call thread for the side that receives a call. After announcing the connection and measuring
 * speed, it blocks until setDecision or stopCall gives an answer, and a decline ends the thread
 * quietly. On acceptance it updates the server session. It then either records a missed call when
 * the server says so, or opens a UDP path and builds the cipher session and ResponderHandler
 * before handing over to the base thread's run. onResult installs keys the opposite way round from
 * the initiator.
 */
package unnamed;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.SocketException;

import ru.zalvolia.voice.WMCall;
import ru.zalvolia.voice._Application;
import ru.zalvolia.voice.signaling.Session;
import ru.wmcall.plugin.VoiceCallData;

public class ResponderCallManager extends CallThread {

    private final byte[] key;
    /**
     * 0 while undecided, 1 when accepted, 2 when declined; read and written only under this
     * object's monitor.
     */
    private int decision = 0;

    public ResponderCallManager(Context context, CallEventListener callback, String authToken, String callId,
                                Session session, byte[] key, String deviceId, VoiceCallData callData) {
        super(context, callback, authToken, callId, "ResponderCallManager Thread", deviceId, callData);
        this.session = session;
        this.key = key;
    }

    // blocks until the call is accepted (1) or declined (2)
    private synchronized boolean awaitDecision() {
        try {
            while (this.decision == 0) {
                wait();
            }
        } catch (InterruptedException e) {
            // Interruption becomes an IllegalArgumentException, which run reports through onError
            // as a RuntimeException.
            throw new IllegalArgumentException(e);
        }

        return 1 == this.decision;
    }

    @Override
    protected void onResult(CallResult result) {
        // Incoming packets are verified and decrypted with the initiator's keys, and outgoing ones
        // are protected with the responder's.
        this.audioPipeline.initKeys(result.getCipherSpec(), result.getInitiatorCipherKey(), result.getInitiatorMacKey(),
                result.getInitiatorSalt(), result.getCipherSpec(), result.getResponderCipherKey(),
                result.getResponderMacKey(), result.getResponderSalt());
    }

    public synchronized void setDecision(boolean answer) {
        // Stores the answer, 1 for true and 2 for false, and wakes any thread blocked in
        // awaitDecision.
        this.decision = answer ? 1 : 2;
        notifyAll();
    }

    @Override
    public void stopCall() {
        synchronized (this) {
            // Declines only while undecided, so a waiting run thread is released with false and
            // exits without overriding an answer already given.
            if (this.decision == 0) {
                setDecision(false);
            }
        }

        super.stopCall();
    }

    @Override
    public void run() {
        try {
            this.callback.onConnecting();

            measureSpeed();

            if (awaitDecision()) {
                this.callback.onMuteChanged(false);
                _Application application = (_Application) this.context.getApplicationContext();
                // the session's own token is preferred over the one passed to the constructor, and
                // without a session the host's call data names it
                String id = (this.session != null ? this.session.authToken : this.authToken);
                String serverSessionId = this.session != null ? this.session.id
                        : (this.callData != null ? this.callData.sessionId : null);
                SessionMessage sessionMessage = application.callManager.updateSession(serverSessionId, id, this.deviceId);

                // A nonzero status cancels; otherwise a request id of 100 means the call was
                // missed and no media session follows.
                if (sessionMessage.status != 0) {
                    this.callback.onCancelled();
                } else if (100 == sessionMessage.requestId) {
                    // The host's call data, when present, is used for the missed-call record;
                    // otherwise the caller id and the current time are recorded.
                    if (this.callData != null) {
                        WMCall.notifyMissedCall(this.context, this.callData, System.currentTimeMillis());
                    } else {
                        WMCall.recordMissedCall(this.context, this.callId, System.currentTimeMillis(), null);
                    }
                    try {
                        // Pauses one second before onFinished; any interruption during the pause
                        // is swallowed.
                        Thread.sleep(1000);
                    } catch (Throwable th) {
                    }
                    this.callback.onFinished();
                } else {
                    this.session = sessionMessage.session;
                    if (this.session == null) {
                        this.callback.onEnded();
                    } else {
                        this.session = applyPrefs(this.session);
                        String host = this.session.host;
                        int port = this.session.port;
                        int connectionResult = new UdpSessionOpener(application.callManager, this.session.id, this.deviceId, host, port).openSession();

                        if (-2 == connectionResult) {
                            this.callback.onRinging();
                        } else if (connectionResult < 0) {
                            notifyState(-4);
                        } else {
                            InetSocketAddress targetAddress = new InetSocketAddress(host, port);
                            this.audioPipeline = new CipherSession(new UdpChannel(connectionResult, targetAddress));
                            this.mediaHandler = new ResponderHandler(this.context, this.audioPipeline, this.key,
                                    this.callId, this.session, this.deviceId);
                            this.callback.onAnswered();
                            super.run();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } catch (SocketException e2) {
            onError(e2);
        } catch (RuntimeException runtimeException) {
            this.callback.onError(runtimeException.getMessage(), runtimeException);
        } catch (CallStateException e3) {
            onCallEnded(e3);
        }
    }
}
