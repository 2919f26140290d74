/*
 * Handles two call-related intents on the IntentService worker thread. An incoming-call action has
 * its call data checked against the call manager's session state, which either opens the call
 * screen or posts a missed-call notification. A busy action asks the server to cancel the session.
 * Both paths read the parcelable "cdata" extra and do nothing when it or its sessionId is null.
 */
package ru.zalvolia.voice;

import android.app.IntentService;
import android.content.Intent;

import ru.wmcall.plugin.VoiceCallData;

import unnamed.ServerResponse;

public class CallIntentService extends IntentService {

    public CallIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super("is");
    }

    private void routeIncomingCall(Intent intent) {
        VoiceCallData data = (VoiceCallData) intent.getParcelableExtra("cdata");
        _Application application;
        if (data != null && data.sessionId != null) {
            application = (_Application) this.getApplicationContext();
            int state = application.callManager.checkSessionState(data.callerId, data.sessionId);
            // Only states 0 and 1 are acted on; for any other value from checkSessionState the
            // intent is dropped without effect.
            if (0 == state) {
                launchIncomingCallUi(data);
            } else if (1 == state) {
                WMCall.notifyMissedCall(this, data, System.currentTimeMillis());
            }
        }
    }

    private void launchIncomingCallUi(VoiceCallData data) {
        Intent intent = new Intent();
        intent.setClass(this, WMCall.class);
        intent.setAction("ru.zalvolia.voice.INCOMING_CALL");
        intent.putExtra("cdata", data);
        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String extra = data.extraData;
        if (extra != null) {
            intent.putExtra("data", extra);
        }

        this.startActivity(intent);
    }

    private void handleBusySignal(Intent intent) {
        VoiceCallData data = (VoiceCallData) intent.getParcelableExtra("cdata");
        if (data != null && data.sessionId != null) {
            _Application application = (_Application) this.getApplicationContext();

            // Makes up to three cancel attempts and stops at the first non-null response whose
            // status is 0; after a third failure it gives up without reporting anything.
            for (int retry = 0; retry < 3; retry++) {
                ServerResponse response = application.callManager.cancelCallPost(data.wmid, data.sessionId, data.callerId);
                if (response != null && response.status == 0)
                    break;
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if ("ru.zalvolia.voice.INCOMING_CALL".equals(action)) {
                    routeIncomingCall(intent);
                } else if ("ru.zalvolia.voice.BUSY".equals(action)) {
                    handleBusySignal(intent);
                }
            }
        }
    }
}
