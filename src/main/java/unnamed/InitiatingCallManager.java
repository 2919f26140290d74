/*
 * Call thread for the side that places a call. It creates a server session and opens a UDP path to
 * the session's host. On success it builds the cipher session and InitiatorHandler before handing
 * over to the base thread's run. Server statuses and connection results become listener callbacks
 * or notifyState codes, and exceptions go to onError or onCallEnded. onResult later installs the
 * negotiated keys: incoming packets are checked with the responder's keys and outgoing ones
 * protected with the initiator's.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.net.InetSocketAddress;
import java.net.SocketException;

import org.json.JSONObject;

import ru.zalvolia.voice._Application;
import ru.wmcall.plugin.VoiceCallData;

public class InitiatingCallManager extends CallThread {

    private final byte[] key;

    public InitiatingCallManager(Context context, CallEventListener callback, String authToken, String callId,
                                 byte[] key, String deviceId, VoiceCallData callData) {
        super(context, callback, authToken, callId, "InitiatingCallManager Thread", deviceId, callData);
        this.key = key;
        useEcho = true;
    }

    @Override
    protected void onResult(CallResult result) {
        // The first key set handles incoming traffic, so the responder's keys go first here and
        // the initiator's second, the reverse of the responder's order.
        this.audioPipeline.initKeys(result.getCipherSpec(), result.getResponderCipherKey(), result.getResponderMacKey(),
                result.getResponderSalt(), result.getCipherSpec(), result.getInitiatorCipherKey(),
                result.getInitiatorMacKey(), result.getInitiatorSalt());
    }

    @Override
    public void run() {
        try {
            // Reports muted at the start; the responder reports unmuted only after its call is
            // accepted.
            this.callback.onMuteChanged(true);
            _Application application = (_Application) this.context.getApplicationContext();

            measureSpeed();

            SessionMessage sessionMessage = null;
            String authToken = this.authToken;
            String recipientId = this.callId;

            // Up to three attempts, retrying only on a null reply; three nulls end the thread with
            // no callback.
            for (int i = 0; i < 3; i++) {
                sessionMessage = application.callManager.createSession(authToken, recipientId, this.deviceId);
                if (sessionMessage != null) {
                    break;
                }
            }

            if (sessionMessage == null) {
                return;
            }

            this.session = sessionMessage.session;
            // -256 ends the call, and -255 and 1 cancel it; any other status goes on to check the
            // request id and the session.
            switch (sessionMessage.status) {
                case -256:
                    this.callback.onEnded();
                    return;
                case -255:
                    this.callback.onCancelled();
                    return;
                case 1:
                    this.callback.onCancelled();
                    return;
                default:
                    // A request id of 404 takes priority over any session in the reply.
                    if (404 == sessionMessage.requestId) {
                        this.callback.onNotFound();
                    } else if (this.session == null) {
                        this.callback.onEnded();
                    } else {
                        this.session = applyPrefs(this.session);

                        String host = this.session.host;
                        int port = this.session.port;
                        // Result codes: -2 means ringing, -3 asks the server whether the session
                        // was acknowledged, other negatives go to notifyState, and a non-negative
                        // value is passed to UdpChannel along with the host and port.
                        int connectionResult = new UdpSessionOpener(application.callManager, this.session.id, this.deviceId, host, port).openSession();

                        if (-2 == connectionResult) {
                            this.callback.onRinging();
                        } else if (-3 == connectionResult) {
                            JSONObject jsonObject = application.callManager.getSessionState(this.deviceId, this.session.id, "?type=acknowledgement");
                            if (jsonObject != null) {
                                String confirmed = jsonObject.optString("confirmed", null);
                                // Case-sensitive check of the first four characters: "true" or
                                // "true1" count as confirmed, "True" does not. A confirmed session
                                // reports -5 instead of -3.
                                if (confirmed != null && confirmed.regionMatches(0, "true", 0, 4)) {
                                    notifyState(-5);
                                    return;
                                }
                            }
                            notifyState(connectionResult);
                        } else if (connectionResult >= 0) {
                            InetSocketAddress targetAddress = new InetSocketAddress(host, port);
                            this.audioPipeline = new CipherSession(new UdpChannel(connectionResult, targetAddress));
                            // Built before onConnected and super.run, so both the pipeline and the
                            // handler are set by the time the listener hears of the connection and
                            // the base run starts.
                            this.mediaHandler = new InitiatorHandler(this.context, this.audioPipeline,
                                    this.key, this.callId, this.session, this.deviceId);
                            if (this.callback != null) {
                                this.callback.onConnected();
                            }
                            super.run();
                        } else {
                            notifyState(connectionResult);
                            return;
                        }
                        return;
                    }
                    return;
            }
        } catch (SocketException e) {
            // Socket errors go through onError, while a CallStateException, such as the one
            // CipherSession throws for a server error frame, goes through onCallEnded.
            onError(e);
        } catch (CallStateException stateException) {
            onCallEnded(stateException);
        } catch (RuntimeException runtimeException) {
            this.callback.onError(runtimeException != null ? runtimeException.getMessage() : "", runtimeException);
        } catch (Throwable th) {
            // Unexpected throwables are also logged and sent to the crash reporter before the
            // listener hears of them.
            if (th != null) {
                Log.e("InitiatingCallManager", "Died with unhandled throwable!", th);
                Crashlytics.logException(th);
            }

            this.callback.onError(th != null ? th.getMessage() : "", th);
        }
    }
}
