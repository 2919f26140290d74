package ru.zalvolia.voice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import unnamed.CallActionListener;
import unnamed.CallInfo;
import unnamed.KeyAgreementState;
import unnamed.ContactInfo;
import unnamed.HangupListener;
import unnamed.LayoutIds;
import unnamed.MuteListener;
import unnamed.ResultCallback;
import unnamed.SasConfirmListener;
import unnamed.ViewIds;

/**
 * The call screen of WMCall: the caller's card above, the controls below.
 */
public class CallScreen extends FrameLayout {
    private final CallCard card;
    private final CallControls controls;
    /** link quality as this phone receives and as the peer reports it; 0 good to 2 poor */
    private int localQuality = -1;
    private int peerQuality = -1;

    public CallScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(LayoutIds.call_screen, this, true);
        card = (CallCard) findViewById(ViewIds.callCard);
        controls = (CallControls) findViewById(ViewIds.callControls);
    }

    public CallCard getCallerView() {
        return card;
    }

    public void setCallType(CharSequence text) {
        card.setCallType(text);
    }

    public void setHangupButtonListener(HangupListener listener) {
        controls.setHangupButtonListener(listener);
    }

    public void setIncomingCallActionListener(CallActionListener listener) {
        controls.setIncomingCallActionListener(listener);
    }

    public void setMuteButtonListener(MuteListener listener) {
        controls.setMuteButtonListener(listener);
    }

    public void setAudioButtonListener(ResultCallback listener) {
        controls.setAudioButtonListener(listener);
    }

    public void setConfirmSasButtonListener(SasConfirmListener listener) {
        controls.setConfirmSasButtonListener(listener);
    }

    /** Puts the answer/decline handle back in the middle. */
    public void resetView(boolean animate) {
        controls.pingView.reset(animate);
    }

    public void setIncomingCall(ContactInfo info, CharSequence callType) {
        card.setContact(info);
        card.setCallType(callType);
        card.setState(null);
        controls.showIncoming();
    }

    public void setActiveCall(ContactInfo info, String status) {
        card.setContact(info);
        card.setState(status);
        controls.showInCall();
    }

    /** As above, with the SAS of the key agreement. */
    public void setActiveCall(ContactInfo info, String status, KeyAgreementState state) {
        setActiveCall(info, status);
        if (state != null) {
            controls.setActiveCall(new CallInfo(state.sas, state.verified));
        }
    }

    public void showIdle() {
        card.setState(null);
        controls.showIdle();
    }

    public void setStatus(CharSequence text) {
        card.setState(text);
    }

    public void refreshAudioState() {
        controls.refreshAudioState();
    }

    public void refresh() {
        controls.refreshAudioState();
    }

    /** This phone's link quality; the indicator shows the worse of it and the peer's. */
    public void showProgress(int level) {
        localQuality = level;
        card.setQuality(Math.max(localQuality, peerQuality));
    }

    /** The link quality the peer reports. */
    public void setProgressValue(int level) {
        peerQuality = level;
        card.setQuality(Math.max(localQuality, peerQuality));
    }

    /** The voice comes from a recording, not the microphone. */
    public void showRecordingIndicator() {
        card.showLabel();
    }

    public void showSasPanel() {
        controls.setSasPanelVisible(true);
    }

    public void hideSasPanel() {
        controls.setSasPanelVisible(false);
    }
}
