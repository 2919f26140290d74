/*
 * Compound view holding the call screen's controls. CallScreen switches it between incoming,
 * in-call and idle by toggling the visibility of the wave widget and the in-call group. Listeners
 * handed in are wrapped in adapter objects and attached to their views, except the audio listener,
 * which is kept and called from the route popup. The audio button's text and background layers are
 * derived from AudioManager's state each time refreshAudioState runs. The popup's item ids are
 * AudioRoute ordinals, so a choice maps straight back to a route.
 */
package ru.zalvolia.voice.ui;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android._internal.widget.multiwaveview.MultiWaveView;

import ru.zalvolia.voice.R;
import unnamed.ActionClickListener;
import unnamed.AudioRoute;
import unnamed.CallActionListener;
import unnamed.CallInfo;
import unnamed.CallStartListener;
import unnamed.DrawableIds;
import unnamed.HangupListener;
import unnamed.LayoutIds;
import unnamed.MuteListener;
import unnamed.PingHandler;
import unnamed.ResultCallback;
import unnamed.SasConfirmListener;
import unnamed.ToggleListener;
import unnamed.ViewIds;
import unnamed.WaveTriggerListener;

/**
 * The user's part of the call screen: the answer/decline widget of an incoming call, and in a call
 * the SAS panel, mute, audio route and end buttons.
 */
public class CallControls extends FrameLayout {
    /** the three routes in AudioRoute order, each with its word and its layer of the audio button */
    private static final int[] ROUTE_NAMES = {R.string.audio_handset, R.string.audio_speaker, R.string.audio_bluetooth};
    /**
     * Index i in both arrays is AudioRoute ordinal i, so refreshAudioState and the popup can index
     * them with the route.
     */
    private static final int[] ROUTE_LAYERS = {ViewIds.handsetItem, ViewIds.speakerphoneOnItem, ViewIds.bluetoothItem};

    public final MultiWaveView pingView;
    private final View inCallControls;
    private final View sasPanel;
    private final TextView sasField;
    private final View confirmButton;
    private final CompoundButton muteButton;
    private final Button audioButton;
    private final View menuAttachment;
    private final View endButton;
    private final Handler pingHandler = new PingHandler(this);
    /**
     * Stays null until setAudioButtonListener is called; until then the popup still refreshes the
     * button but reports nothing.
     */
    private ResultCallback audioListener;

    public CallControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated into this view before the lookups below, which search its children.
        LayoutInflater.from(context).inflate(LayoutIds.call_controls, this, true);
        pingView = (MultiWaveView) findViewById(ViewIds.incomingCallWidget);
        inCallControls = findViewById(ViewIds.inCallControls);
        sasPanel = findViewById(ViewIds.confirm_wrapper);
        sasField = (TextView) findViewById(ViewIds.sas);
        confirmButton = findViewById(ViewIds.confirm_sas);
        muteButton = (CompoundButton) findViewById(ViewIds.muteButton);
        audioButton = (Button) findViewById(ViewIds.audioButton);
        menuAttachment = findViewById(ViewIds.menuAttachment);
        endButton = findViewById(ViewIds.endButton);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioMenu();
            }
        });
    }

    public static TextView getSasField(CallControls controls) {
        return controls.sasField;
    }

    public static Handler getPingHandler(CallControls controls) {
        return controls.pingHandler;
    }

    void setIncomingCallActionListener(CallActionListener listener) {
        // Trigger callbacks of the wave widget reach the given listener through a
        // WaveTriggerListener built from this view and that listener.
        pingView.setOnTriggerListener(new WaveTriggerListener(this, listener));
    }

    void setMuteButtonListener(MuteListener listener) {
        muteButton.setOnCheckedChangeListener(new ToggleListener(this, listener));
    }

    void setHangupButtonListener(HangupListener listener) {
        endButton.setOnClickListener(new ActionClickListener(this, listener));
    }

    void setConfirmSasButtonListener(SasConfirmListener listener) {
        confirmButton.setOnClickListener(new CallStartListener(this, listener));
    }

    void setAudioButtonListener(ResultCallback listener) {
        audioListener = listener;
    }

    /** Shows the SAS; a confirmed one gets a check mark and no confirm button. */
    public void setActiveCall(CallInfo info) {
        sasField.setText(info.sas);
        // A zero resource id removes the drawable, so an unverified SAS shows no check mark.
        sasField.setCompoundDrawablesWithIntrinsicBounds(info.verified ? DrawableIds.check_light : 0, 0, 0, 0);
        confirmButton.setVisibility(info.verified ? View.GONE : View.VISIBLE);
    }

    void showIncoming() {
        inCallControls.setVisibility(View.GONE);
        pingView.setVisibility(View.VISIBLE);
        // Removing any queued message 0 first keeps repeated calls from stacking several messages
        // on the handler.
        pingHandler.removeMessages(0);
        pingHandler.sendEmptyMessage(0);
    }

    void showInCall() {
        pingView.setVisibility(View.GONE);
        inCallControls.setVisibility(View.VISIBLE);
    }

    void showIdle() {
        pingView.setVisibility(View.GONE);
        inCallControls.setVisibility(View.GONE);
    }

    void setSasPanelVisible(boolean visible) {
        sasPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private AudioRoute currentRoute() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Bluetooth SCO is checked first, so when SCO and speakerphone are both on, as
        // AudioRouting.setSpeakerAndBluetooth(true) leaves them, the button reports HEADSET.
        return am.isBluetoothScoOn() ? AudioRoute.HEADSET : am.isSpeakerphoneOn() ? AudioRoute.SPEAKER : AudioRoute.DEFAULT;
    }

    /** Names the route in use on the audio button and shows only its layer. */
    void refreshAudioState() {
        // For SPEAKER, ordinal 1, the button reads audio_speaker and only the speakerphoneOnItem
        // layer stays opaque.
        int route = currentRoute().ordinal();
        audioButton.setText(ROUTE_NAMES[route]);
        // mutate gives this button its own drawable state, so the alpha changes below do not reach
        // other views sharing the same background.
        LayerDrawable layers = (LayerDrawable) audioButton.getBackground().mutate();
        for (int i = 0; i < ROUTE_LAYERS.length; i++) {
            // Layers stay in place and are hidden with alpha 0 instead of being removed.
            layers.findDrawableByLayerId(ROUTE_LAYERS[i]).setAlpha(i == route ? 255 : 0);
        }
    }

    /** The route menu: handset, speaker, Bluetooth. */
    private void showAudioMenu() {
        PopupMenu menu = new PopupMenu(getContext(), menuAttachment);
        for (int i = 0; i < ROUTE_NAMES.length; i++) {
            // The item id and order are the array index, which is the AudioRoute ordinal read back
            // on click.
            menu.getMenu().add(0, i, i, ROUTE_NAMES[i]);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (audioListener != null) {
                    audioListener.deliver(AudioRoute.values()[item.getItemId()]);
                }
                // Runs after the listener, so the button shows the route AudioManager reports once
                // the listener has returned.
                refreshAudioState();
                return true;
            }
        });
        menu.show();
    }
}
