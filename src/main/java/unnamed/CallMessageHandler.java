/*
 * Dispatches call-control messages by message.arg1: 1 starts a call, 2 checks the device, 3
 * handles acceptance, 4 busy, 5 an incoming call. Each step reads a VoiceCallData parcel stored
 * under "cdata" in the message bundle and compares its caller or callee id with the application's
 * CallEventListener. Depending on the result it starts or resumes a WMCall, tells the listener it
 * finished or is ringing, or hands the call to CallIntentService as INCOMING_CALL or BUSY.
 * Messages without call data are dropped.
 */
package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ru.zalvolia.voice.CallIntentService;
import ru.zalvolia.voice.ControlService;
import ru.zalvolia.voice.WMCall;
import ru.zalvolia.voice._Application;
import ru.wmcall.plugin.VoiceCallData;

public class CallMessageHandler extends Handler {
    final ControlService service;

    public CallMessageHandler(final ControlService service) {
        this.service = service;
    }

    /**
     * A timestamp of 0 means none was sent, so the current time is used; any other value passes
     * through unchanged.
     */
    private void startCall(final VoiceCallData callData) {
        long timestamp = callData.timestamp;
        if (0L == timestamp) {
            timestamp = System.currentTimeMillis();
        }
        WMCall.start(this.service, callData, timestamp);
    }

    /**
     * With no listener, or a listener with no current caller, the call goes to CallIntentService
     * as incoming. A message from the current caller is ignored, and one from a different caller
     * while a call is active is answered as busy.
     */
    private void handleIncomingCall(final Message message) {
        final VoiceCallData callData = this.getCallData(message);
        if (callData != null) {
            final _Application application = (_Application) this.service.getApplicationContext();
            final CallEventListener serviceListener = application.getServiceListener();
            if (serviceListener != null) {
                final String callerId = serviceListener.getCallerId();
                if (callerId != null && callerId.equals(callData.callerId)) {
                    return;
                }
                if (callerId != null && !callerId.equals(callData.callerId)) {
                    this.service.startService(new Intent(this.service, CallIntentService.class).setAction("ru.zalvolia.voice.BUSY").putExtra("cdata", callData));
                    return;
                }
            }
            this.service.startService(new Intent(this.service, CallIntentService.class).setAction("ru.zalvolia.voice.INCOMING_CALL").putExtra("cdata", callData));
        }
    }

    /**
     * Acts only while a listener exists. No current caller finishes the listener; a matching
     * caller finishes it unless the message's device id is stored in the devices table; a
     * different caller changes nothing.
     */
    private void checkDevice(final Message message) {
        final VoiceCallData callData = this.getCallData(message);
        if (callData != null) {
            final _Application application = (_Application) this.service.getApplicationContext();
            final CallEventListener serviceListener = application.getServiceListener();
            if (serviceListener != null) {
                final String callerId = serviceListener.getCallerId();
                if (callerId == null) {
                    serviceListener.onFinished();
                } else if (callerId.equals(callData.callerId)) {
                    final SQLiteDatabase database = StoreProvider.getStore(this.service).getHelper().getReadableDatabase();
                    final String deviceId = callData.deviceId;
                    boolean knownDevice = false;
                    Cursor query = null;
                    try {
                        // All rows are read and compared in Java, and the loop keeps going after a
                        // match without changing the result. A null deviceId throws inside the try
                        // once a row exists, and that, like any query failure, leaves knownDevice
                        // false.
                        query = database.query("devices", new String[]{"device_id"}, null, null, null, null, null);
                        if (query != null) {
                            while (query.moveToNext()) {
                                if (deviceId.equals(query.getString(0))) {
                                    knownDevice = true;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // a failed lookup counts as an unknown device
                    } finally {
                        if (query != null) {
                            query.close();
                        }
                    }
                    if (!knownDevice) {
                        serviceListener.onFinished();
                    }
                }
            }
        }
    }

    /**
     * acts only for the current caller. Set bit 0 of stateFlags ignores the message; set bit 1
     * resumes; otherwise it resumes when the callee matches, or starts a new call
     */
    private void handleCallAccepted(final Message message) {
        // parseMessage only delegates to getCallData here, so null means the message carried no
        // call data.
        final VoiceCallData callData = this.parseMessage(message, true);
        if (callData != null) {
            final _Application application = (_Application) this.service.getApplicationContext();
            CallEventListener callEventListener = application.getServiceListener();
            if (callEventListener != null) {
                final String callerId = callEventListener.getCallerId();
                if (callerId != null && callerId.equals(callData.callerId)) {
                    int stateFlags = callEventListener.getStateFlags();
                    // e.g. stateFlags 3 is ignored, 2 resumes, and 0 or 4 go on to the callee
                    // check
                    if (1 != (stateFlags & 0x1)) {
                        if (2 == (stateFlags & 0x2)) {
                            WMCall.resume(application);
                        } else {
                            final String calleeId = callEventListener.getCalleeId();
                            if (calleeId != null && calleeId.equals(callData.calleeId)) {
                                WMCall.resume(application);
                            } else {
                                this.startCall(callData);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a listener whose callee is set and differs from the message's callee gets onRinging;
     * e.g. callee "A" with message callee "B" rings, while "A" with "A" does nothing. A null
     * callee in the message also counts as different.
     */
    private void handleCallBusy(final Message message) {
        final VoiceCallData callData = this.parseMessage(message, true);
        if (callData != null) {
            final _Application application = (_Application) this.service.getApplicationContext();
            final CallEventListener serviceListener = application.getServiceListener();
            if (serviceListener != null) {
                final String calleeId = serviceListener.getCalleeId();
                if (calleeId != null && !calleeId.equals(callData.calleeId)) {
                    serviceListener.onRinging();
                }
            }
        }
    }

    /**
     * Protected hook that returns the parsed call data by delegating to getCallData, so subclasses
     * can change how the start, accepted and busy handlers read their data; handleIncomingCall and
     * checkDevice call getCallData directly.
     */
    protected VoiceCallData parseMessage(final Message message, final boolean b) {
        return this.getCallData(message);
    }

    void handleStartCall(final Message message) {
        final VoiceCallData callData = this.parseMessage(message, true);
        if (callData != null) {
            this.startCall(callData);
        }
    }

    /**
     * The class loader must be set before getParcelable so the bundle can unmarshal VoiceCallData;
     * without it the lookup can fail to find the class.
     */
    protected VoiceCallData getCallData(final Message message) {
        final Bundle data = message.getData();
        if (data == null) {
            return null;
        }
        data.setClassLoader(VoiceCallData.class.getClassLoader());
        return (VoiceCallData) data.getParcelable("cdata");
    }

    @Override
    public void handleMessage(final Message message) {
        // Any other arg1 value is ignored.
        switch (message.arg1) {
            case 1:
                this.handleStartCall(message);
                break;
            case 2:
                this.checkDevice(message);
                break;
            case 3:
                this.handleCallAccepted(message);
                break;
            case 4:
                this.handleCallBusy(message);
                break;
            case 5:
                this.handleIncomingCall(message);
                break;
        }
    }
}
