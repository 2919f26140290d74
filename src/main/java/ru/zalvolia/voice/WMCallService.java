/*
 * Runs one voice call at a time on behalf of the UI. onStart hands each command intent to a
 * ServiceStartTask on a new thread, and dispatchAction routes the actions. Starting a call creates
 * an InitiatingCallManager or ResponderCallManager with this service as its listener, and the
 * callback methods update callState, play tones and post numbered messages to the UI handler.
 * Messages posted before a handler is attached wait in pendingMessages until setUiHandler flushes
 * them. endCall is the shared teardown that stops audio, closes the history record, stops the call
 * thread and returns callState to 0.
 */
package ru.zalvolia.voice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.zalvolia.voice.pstn.IncomingPstnCallListener;
import ru.zalvolia.voice.signaling.Session;
import ru.wmcall.plugin.VoiceCallData;

import unnamed.Base64Codec;
import unnamed.CallEventListener;
import unnamed.CallLogWriter;
import unnamed.CallScreenController;
import unnamed.CallState;
import unnamed.KeyAgreementState;
import unnamed.CallThread;
import unnamed.Cancelable;
import unnamed.ContactEntry;
import unnamed.ContactInfo;
import unnamed.ContactInfoLoader;
import unnamed.CrashHandler;
import unnamed.InitiatingCallManager;
import unnamed.ServerResponse;
import unnamed.NotificationHelper;
import unnamed.Prefs;
import unnamed.ProximityListener;
import unnamed.RingtoneVibrator;
import unnamed.ResponderCallManager;
import unnamed.ServiceBinder;
import unnamed.ServiceStartTask;
import unnamed.ServiceStopTask;
import unnamed.SoundPlayer;
import unnamed.CallSession;
import unnamed.UncaughtHandlerChain;
import unnamed.WmidLookup;

public class WMCallService extends Service implements CallEventListener, ProximityListener, Cancelable {
    // call process controllers
    private SoundPlayer callAudio;
    private RingtoneVibrator ringer;
    private CallScreenController notifier;
    private UncaughtHandlerChain crashHandlers;
    // service state
    private int callState;
    /**
     * A 12-byte identifier loaded from, or created in, the default preferences under "ZID", and
     * passed to every call manager this service creates.
     */
    private byte[] zidBytes;
    private String callerId;
    public int stateFlags; // bit 1 is set when a call ends, bit 2 on a mute change
    private boolean outgoing;
    private Handler uiHandler;
    private CallThread activeCall;
    private CallSession callRecord; // for call history
    /**
     * Stays -1 until resolveNumber runs a lookup; after that it holds the raw contact id the
     * lookup reported and is passed to contact loading and notifications.
     */
    private long rawContactId = -1L;
    private VoiceCallData callData;
    private String remoteNumber; // recipient
    private String peerWmid;

    /**
     * The ringer is given the same SoundPlayer, so callAudio must be created first.
     */
    private void initControllers() {
        callAudio = new SoundPlayer(this);
        ringer = new RingtoneVibrator(this, callAudio);
    }

    private void initState() {
        callState = 0;
        zidBytes = loadZid();
        peerWmid = getStoredWmid();
        // The notifier is created here, so initState has to run before anything that uses it,
        // including the CrashHandler built in onCreate.
        notifier = new CallScreenController(this, this);
    }

    private void registerPhoneStateReceiver() {
        phoneStateReceiver = new IncomingPstnCallListener(this);
        this.registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
    }

    /**
     * Static entry point that runs dispatchAction on the given service instance.
     */
    public static void dispatchIntent(WMCallService service, Intent intent) {
        service.dispatchAction(intent);
    }

    private IncomingPstnCallListener phoneStateReceiver;
    private final IBinder binder = new ServiceBinder(this);
    /**
     * Holds Messages posted while no UI handler is attached, kept in posting order; setUiHandler
     * drains it.
     */
    private final List pendingMessages = new LinkedList();
    private final android.os.Handler mainHandler = new android.os.Handler();
    private void attachToApplication() {
        ((_Application) this.getApplicationContext()).setServiceListener(this);
    }
    /**
     * Stores data as callData even when it is null, and takes callerId from data.callerId. When
     * that id is null or empty it falls back to the stored ZCX value; the chosen id is also
     * returned.
     */
    private String applyCallData(VoiceCallData data) {
        String id = null;
        if (data != null) {
            id = data.callerId;
        }
        this.callData = data;
        if (id != null && id.length() != 0) {
            this.callerId = id;
        } else {
            id = getStoredZcx();
            this.callerId = id;
        }
        return id;
    }

    private String getStoredWmid() {
        return ((_Application) this.getApplicationContext()).getWmid();
    }

    /**
     * The outgoing flag, number and peer wmid are recorded before the number is checked, so these
     * fields change even when a missing or empty number starts no call.
     */
    private void startOutgoingCall(Intent intent) {
        this.outgoing = true;
        String number = this.resolveNumber(intent);
        this.remoteNumber = number;
        this.peerWmid = this.getPeerWmid(intent);
        if (number != null && number.length() != 0) {
            VoiceCallData data = (VoiceCallData) intent.getParcelableExtra("cdata");
            callerId = this.applyCallData(data);
            ContactInfo contact = ContactInfoLoader.getContactInfo(this, remoteNumber, rawContactId, data);
            this.postMessage(12, new ContactEntry(remoteNumber, contact));
            // State and screen mode are set before the call thread starts, so callbacks from it
            // already see callState 3.
            callState = 3;
            notifier.onCallStateChanged(CallState.INTERACTIVE);
            this.activeCall = new InitiatingCallManager(this, this, peerWmid, remoteNumber, zidBytes, callerId, data);
            this.activeCall.start();
            NotificationHelper.showOngoingCallNotification(this, contact.getDisplayName(), this.rawContactId);
            this.callRecord = CallLogWriter.addOutgoingCall(this, remoteNumber, contact);
        }
    }

    private void dispatchAction(Intent intent) {
        // Flags are cleared before each command, so getStateFlags reports only what happened since
        // the latest one.
        this.stateFlags = 0;  // clear state

        String action = intent.getAction();
        // An incoming call that arrives while this service or the phone is busy is not started;
        // handleIncomingCall logs it and cancels it instead.
        if (action != null && action.equals("ru.zalvolia.voice.INCOMING_CALL") && this.isCallActive())
            this.handleIncomingCall(intent, 1);
        else if (action != null && action.equals("ru.zalvolia.voice.INCOMING_CALL"))
            startIncomingCall(intent);
        else if (action != null && action.equals("ru.zalvolia.voice.OUTGOING_CALL") && isIdle())
            startOutgoingCall(intent);
        else if (action != null && action.equals("ru.zalvolia.voice.ANSWER_CALL"))
            answerCall(intent);
        else if (action != null && action.equals("ru.zalvolia.voice.DENYU_CALL"))
            denyCall(intent);
        else if (action != null && action.equals("ru.zalvolia.voice.HANGUP"))
            hangUp(intent);
        else if (action != null && action.equals("ru.zalvolia.voice.SET_MUTE"))
            setMute(intent);
        else if (action != null && action.equals("ru.zalvolia.voice.CONFIRM_SAS"))
            confirmSas(intent);
    }

    private boolean isCallActive() {
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Because && binds tighter than ||, this is true when this service has a call in a
        // non-zero state, or when the telephony call state is anything other than idle (0).
        if (this.activeCall != null && this.callState != 0 || mgr.getCallState() != 0) {
            return true;
        }
        return false;
    }

    private boolean isIdle() {
        return this.callState == 0;
    }

    private void resetAudioMode() {
        // The mode is reset only when Prefs.getStoredBoolean returns true; any throwable from the
        // audio service is swallowed.
        if (Prefs.getStoredBoolean(this)) {
            AudioManager manager = null;
            try {
                manager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                manager.setMode(AudioManager.MODE_NORMAL);  
            } catch (Throwable ex) {
            }
        }
    }

    private byte[] loadZid() {
        byte[] zid = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // If decoding the stored value throws IOException, a new ZID is generated, and it
        // overwrites the stored one.
        if (prefs.contains("ZID")) {
            try {
                String v = prefs.getString("ZID", null);
                zid = Base64Codec.decode(v);
            } catch (IOException e) {
                zid = generateZid();
            }
        } else {
            zid = generateZid();
        }
        return zid;
    }

    private byte[] generateZid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Fills 12 bytes from SHA1PRNG and stores them Base64-encoded with a synchronous
            // commit. If that algorithm is unavailable, the exception is rethrown wrapped in
            // IllegalArgumentException.
            byte[] zid = new byte[12];
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.nextBytes(zid);
            String zidString = Base64Codec.encode(zid);
            prefs.edit().putString("ZID", zidString).commit();
            return zid;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void handleIncomingCall(Intent intent, int reason) {
        // already busy: log the new call and cancel its session on the server
        Session session = (Session) intent.getParcelableExtra("session");
        String number;
        // The intent is ignored when it carries the same session as the call in progress. Any
        // other session, or a missing one, is treated as a new call to log and reject.
        if (this.activeCall == null || session == null || !session.equals(this.activeCall.getSession())) {
            number = this.resolveNumber(intent);
            this.logCall(number);

            _Application app = ((_Application) this.getApplicationContext());
            if (session != null) {
                // With a bound of 1, exactly one cancel request is sent; both the continue and the
                // break end the loop after it.
                for (int retry = 0; retry < 1; retry++) {
                    ServerResponse response = app.callManager.cancelCallPost(this.peerWmid, session.id, app.getZcx());
                    if (response == null || response.status != 0) continue;

                    break;
                }
            }
            // Message 18 is posted whether or not a session was present and whether or not the
            // cancel succeeded.
            this.postMessage(18, null);
        }
    }

    /**
     * Records the address as a missed call at the current time and shows a notification for it,
     * using the current rawContactId and callData.
     */
    private void logCall(String address) {
        long time = System.currentTimeMillis();
        ContactInfo info = ContactInfoLoader.getContactInfo(this, address, rawContactId, callData);
        CallLogWriter.addMissedCall(this, address, time, info);
        NotificationHelper.showCallNotification(this, address, time, rawContactId, info);
    }

    private void reportError(Throwable error) {
        if (error != null) {
            _Application application = (_Application) this.getApplicationContext();
            application.logException(error);
        }
    }

    public ContactInfo createCallInfo(VoiceCallData data) {
        // Uses the given call data, or the stored callData when data is null.
        return ContactInfoLoader.getContactInfo(this, this.remoteNumber, this.rawContactId, data == null ? this.callData : data);
    }

    public int getState() {
        return this.callState;
    }

    private void openCallActivity() {
        Intent intent = new Intent();
        intent.setClass(this, WMCall.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    /**
     * Messages come from the Message.obtain pool. When no handler is attached they are queued in
     * pendingMessages, not dropped.
     */
    private void postMessage(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        if (this.uiHandler != null) {
            this.uiHandler.sendMessage(message);
        } else {
            this.pendingMessages.add(message);
        }
    }

    @Override
    public void onVolumeChanged(float v) {
        this.postMessage(20, v);
    }

    @Override
    public void onStateChanged(int v) {
        // A callState of 2 means an incoming call was never answered, so its end is logged as
        // missed before the state is cleared.
        if (this.callState == 2) {
            this.logCall(this.remoteNumber);
        }
        this.callState = 0;
        this.callAudio.playRingTone();
        this.postMessage(2, v);
        this.endCall();
    }

    /**
     * Sends the queued messages in the order they were posted, then empties the queue. Passing
     * null detaches the UI, so later messages queue again.
     */
    public void setUiHandler(Handler handler) {
        this.uiHandler = handler;
        if (handler != null) {
            Iterator iterator = this.pendingMessages.iterator();

            while (iterator.hasNext()) {
                Message message = (Message) iterator.next();
                handler.sendMessage(message);
            }
            this.pendingMessages.clear();
        }
    }

    @Override
    public void onError(String message, Throwable error) {
        // Follows the same missed-call rule as onStateChanged. Any error goes to crash reporting,
        // and message 15 carries the text to the UI.
        if (this.callState == 2) {
            this.logCall(this.remoteNumber);
        }
        if (error != null) {
            this.reportError(error);
        }
        this.callState = 0;
        this.callAudio.playRingTone();
        this.postMessage(15, message);
        this.endCall();
    }

    @Override
    public void onSessionReady(KeyAgreementState transport, Session session) {
        this.callAudio.playConnectTone();
        this.notifier.onCallStateChanged(CallState.IN_CALL);
        this.callState = 5;
        if (transport != null && session != null) {
            // Reapplies the transport's own config, and only when both the transport and the
            // session are present.
            transport.setConfig(transport.getConfig());
        }
        // Posts the transport to the UI as message 0, then blocks the calling thread on this
        // service's monitor until notifyWaiter calls notify. An interrupt also ends the wait and
        // is swallowed.
        synchronized (this) {
            this.postMessage(0, transport);
            try {
                this.wait();
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    @Override
    public void onMuteChanged(boolean muted) {
        this.stateFlags |= 2;
        this.callAudio.playDefaultTone();
    }

    public KeyAgreementState getCurrentCall() {
        // Returns the running call's transport, or null when no call exists.
        return this.activeCall != null ? this.activeCall.getTransport() : null;
    }

    @Override
    public void onProgress(int progress) {
        this.postMessage(24, progress);
    }

    @Override
    public void onFailure(String message, Throwable error) {
        // Unlike onError, this neither changes callState nor plays a tone before endCall, which
        // sets the state to 0 itself.
        if (error != null) {
            this.reportError(error);
        }
        this.postMessage(15, message);
        this.endCall();
    }

    @Override
    public void onNearChanged(boolean near) {
        this.postMessage(27, near);
    }

    public void clearNotification() {
        this.notifier.reset();
    }

    /**
     * The call screen is shown again (e.g. moved away from the ear).
     */
    public void onCallScreenShown() {
        this.clearNotification();
    }

    @Override
    public void onStatusCode(int code) {
        this.postMessage(26, code);
    }

    /**
     * Synchronized on the same monitor as notifyWaiter and the wait in onSessionReady.
     * Notification and sounds stop first. The history record is then closed and cleared, so it is
     * ended only once. Next the call thread is stopped and dropped, the audio mode is reset and
     * callState goes back to 0.
     */
    public synchronized void endCall() {
        this.stateFlags |= 1;
        this.notifier.onCallStateChanged(CallState.PROCESSING);
        NotificationHelper.cancelCallNotification(this);
        this.ringer.stop();
        this.callAudio.stopPlayback();
        if (this.callRecord != null) {
            this.callRecord.endCall();
            this.callRecord = null;
        }

        if (activeCall != null) {
            activeCall.stopCall();
            activeCall = null;
        }
        this.resetAudioMode();
        this.callState = 0;
        this.notifier.releaseAll();
    }

    @Override
    public void onAnswered() {
        this.postMessage(5, null);
    }

    @Override
    public void onEnded() {
        if (this.callState == 2) {
            this.logCall(this.remoteNumber);
        }
        this.postMessage(6, null);
        this.endCall();
    }

    @Override
    public void onConnected() {
        // not implemented
    }

    @Override
    public void onRinging() {
        this.postMessage(13, null);
        this.callAudio.restartTone();
        // Runs a ServiceStopTask on this handler's thread 5.5 seconds after the ringing event.
        this.mainHandler.postDelayed(new ServiceStopTask(this), 5500L);
    }

    /**
     * Releases a thread waiting in onSessionReady; if no thread is waiting, the notify has no
     * effect.
     */
    public void notifyWaiter() {
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public void onConnecting() {
        // Contact info is loaded again here, so it reflects rawContactId and callData as they
        // stand at connect time.
        ContactEntry entry = new ContactEntry(this.remoteNumber, ContactInfoLoader.getContactInfo(this, this.remoteNumber, this.rawContactId, this.callData));
        this.postMessage(11, entry);
        this.ringer.start();
        this.notifier.onCallStateChanged(CallState.INTERACTIVE);
        this.openCallActivity();
        NotificationHelper.showOngoingCallNotification(this, this.remoteNumber, this.rawContactId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initState runs before initControllers and the CrashHandler below because it creates the
        // notifier the handler is given.
        this.attachToApplication();
        this.initState();
        this.initControllers();
        this.registerPhoneStateReceiver();

        crashHandlers = new UncaughtHandlerChain();
        crashHandlers.addHandler(new CrashHandler(this.notifier, null));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate set up: the PHONE_STATE receiver, the crash handler chain and the
        // application's reference to this listener.
        this.unregisterReceiver(this.phoneStateReceiver);
        NotificationHelper.cancelCallNotification(this);
        this.crashHandlers.restoreDefaultHandler();
        ((_Application) this.getApplicationContext()).setServiceListener(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also registers this service as the application's listener.
        this.attachToApplication();
        return this.binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            // Each intent is handled on its own new thread; a null intent is ignored.
            Thread thread = new Thread(new ServiceStartTask(this, intent));
            thread.start();
        }
    }

    @Override
    public void onHeld() {
        this.postMessage(18, null);
    }

    @Override
    public void onResumed() {
        this.postMessage(19, null);
    }
    @Override
    public void onFinished() {
        this.postMessage(21, null);
    }

    /**
     * Calls cancel on the call thread, not endCall. Any follow-up has to come through the listener
     * callbacks.
     */
    public void stopCurrentCall() {
        if (this.activeCall != null) {
            this.activeCall.cancel();
        }

    }

    @Override
    public void onTimeout() {
        this.callAudio.playBusyTone();
        this.postMessage(3, null);
    }

    @Override
    public void onRejected() {
        this.callState = 0;
        this.callAudio.playRingTone();
        this.postMessage(4, null);
        this.endCall();

    }

    @Override
    public void onBusy() {
        this.callState = 0;
        this.callAudio.playRingTone();
        this.postMessage(10, null);
        this.endCall();

    }

    private String getRemoteNumber(Intent intent) {
        String number = intent.getStringExtra("remote_number");
        if (number == null) {
            Uri uri = intent.getData();
            // With no "remote_number" extra, the number is the data URI's scheme-specific part;
            // for example, tel:12345 yields 12345.
            number = uri.getSchemeSpecificPart();
        }

        return number;
    }

    private String getPeerWmid(Intent intent) {
        String wmid = intent.getStringExtra("wmid");
        // An absent or empty "wmid" extra falls back to the stored wmid, which is "" when none was
        // saved.
        if (wmid == null || wmid.length() == 0) wmid = getStoredWmid();
        return wmid;
    }

    @Override
    public void onCancelled() {
        if (this.callState == 2) {
            this.logCall(this.remoteNumber);
        }
        this.callState = 0;
        this.callAudio.playRingTone();
        this.postMessage(14, null);
        this.endCall();
    }

    @Override
    public void onNotFound() {
        this.postMessage(17, this.remoteNumber);
        this.endCall();
    }

    @Override
    public void onReconnecting() {
        this.postMessage(23, null);
    }

    @Override
    public void onDisconnected() {
        this.postMessage(25, null);
    }

    @Override
    public String getCallerId() {
        String tmp = null;
        // Returns the active call's session id, or null when there is no call or no session.
        if (this.activeCall !=null && this.activeCall.session !=null ) {
            tmp = this.activeCall.session.id;
        }
        return tmp;
    }

    @Override
    public String getCalleeId() {
        // Falls back to the stored ZCX value when no caller id has been applied.
        return this.callerId != null ? this.callerId : this.getStoredZcx();
    }

    private String getStoredZcx() {
        return ((_Application) this.getApplicationContext()).getZcx();
    }

    @Override
    public int getStateFlags() {
        return this.stateFlags;
    }

    private void startIncomingCall(Intent intent) {
        Session session = (Session) intent.getParcelableExtra("session");
        this.remoteNumber = this.resolveNumber(intent);
        this.peerWmid = this.getPeerWmid(intent);
        // A callState of 2 marks the call as incoming and unanswered, so the end callbacks will
        // log it as missed.
        this.callState = 2;
        this.notifier.onCallStateChanged(CallState.PROCESSING);
        VoiceCallData data = (VoiceCallData) intent.getParcelableExtra("cdata");
        String callerId = this.applyCallData(data);
        this.outgoing = false;
        this.activeCall = new ResponderCallManager(this, this, this.peerWmid, this.remoteNumber, session, this.zidBytes, callerId, data);
        this.activeCall.start();
    }

    private void answerCall(Intent intent) {
        // The history record opens on answer so that endCall later closes it. The cast expects the
        // ResponderCallManager created by startIncomingCall.
        this.callState = 4;
        this.ringer.stop();
        ContactInfo info = ContactInfoLoader.getContactInfo(this, this.remoteNumber, this.rawContactId, this.callData);
        this.callRecord = CallLogWriter.addIncomingCall(this, this.remoteNumber, info);
        if (this.activeCall != null) {
            ((ResponderCallManager) this.activeCall).setDecision(true);
        }
    }

    private void denyCall(Intent intent) {
        this.callState = 0;
        this.ringer.stop();
        ContactInfo info = ContactInfoLoader.getContactInfo(this, this.remoteNumber, this.rawContactId, this.callData);
        // A declined call is written to history as missed at the current time, and then the call
        // is torn down.
        CallLogWriter.addMissedCall(this, this.remoteNumber, System.currentTimeMillis(), info);
        if (this.activeCall != null) {
            ((ResponderCallManager) this.activeCall).setDecision(false);
        }
        this.endCall();
    }

    private void hangUp(Intent intent) {
        this.endCall();
    }

    private void setMute(Intent intent) {
        CallThread call = this.activeCall;
        if (call != null) {
            // The "MuteValue" extra defaults to false, so an intent without it unmutes the call.
            call.setMuted(intent.getBooleanExtra("MuteValue", false));
        }
    }

    private void confirmSas(Intent intent) {
        CallThread call = this.activeCall;
        if (call != null) {
            call.resetMedia();
        }
    }

    /**
     * As a side effect, rawContactId is overwritten with the lookup's raw contact id whenever a
     * number is present. Returns the lookup result when there is one, else the raw number.
     */
    private String resolveNumber(Intent intent) {
        String number = this.getRemoteNumber(intent);
        if (number != null) {
            WmidLookup wmidLookup = new WmidLookup();
            String wmidNumber = wmidLookup.findWmidNumber(this, number, true);
            rawContactId = wmidLookup.rawContactId;
            if (wmidNumber != null) {
                return wmidNumber;
            }
        }
        return number;
    }

    @Override
    public boolean isActive() {
        // Returns whether the latest call started was outgoing; startIncomingCall sets it back to
        // false.
        return this.outgoing;
    }

    @Override
    public boolean isCancelled() {
        boolean result = true;
        // Returns true for callState 2 through 5, and false for 0 or any other value.
        switch (this.callState) {
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                result = false;
        }

        return result;
    }
}
