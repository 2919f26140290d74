/*
 * Activity that shows the call screen and relays the user's actions to WMCallService. In onCreate
 * it turns the launch intent into a command intent for the service, then inflates the layout and
 * wires each button to a helper listener. While resumed it stays bound to the service and
 * registers two receivers, and onPause undoes both. Callbacks such as onIncomingCall, onError and
 * onHangup update the CallScreen text and the state field. Most end states close the screen later
 * through the handler. Static helpers build launch intents and record missed calls.
 */
package ru.zalvolia.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ru.zalvolia.voice.signaling.Session;
import ru.zalvolia.voice.ui.CallScreen;
import ru.wmcall.plugin.VoiceCallData;

import unnamed.AudioRouting;
import unnamed.AvatarLoader;
import unnamed.CallActionController;
import unnamed.CallEventListener;
import unnamed.CallEventReceiver;
import unnamed.CallImageListener;
import unnamed.CallLogWriter;
import unnamed.CallReceiver;
import unnamed.CallServiceConnection;
import unnamed.KeyAgreementState;
import unnamed.CallThread;
import unnamed.CancelClickListener;
import unnamed.ContactEntry;
import unnamed.ContactInfo;
import unnamed.ContactInfoLoader;
import unnamed.AnswerClickListener;
import unnamed.DismissClickListener;
import unnamed.RejectClickListener;
import unnamed.FileBackedSource;
import unnamed.FinishCallTask;
import unnamed.AudioRouteSetter;
import unnamed.CallScreenHandler;
import unnamed.SasConfirmAction;
import unnamed.HangupAction;
import unnamed.MuteSetter;
import unnamed.NotificationHelper;
import unnamed.PayloadDecryptor;

public class WMCall extends Activity {

	/**
	 * Null until initViews runs, which happens after handleIntent, so handleIntent must not touch
	 * it.
	 */
	public CallScreen callScreen;
	
	// Состояние
	private int state;

	private final static int S_NONE = 0;
	private final static int S_BUSY = 5;
	private final static int S_INCOMING = 2;
	private final static int S_STARTING = 3;
	
	/**
	 * Most callbacks below call service.createCallInfo without a null check, so they expect the
	 * service to be bound by the time they run.
	 */
	public WMCallService service;
	
	/**
	 * Set from the cdata extra of an incoming or outgoing launch; it stays null for ACTION_CALL or
	 * ACTION_DIAL launches and is passed to createCallInfo as it is.
	 */
	public VoiceCallData callData;
	
	private BroadcastReceiver scoStateReceiver;

	private ServiceConnection serviceConnection = new CallServiceConnection(this);

	/**
	 * Returns null when the call data or its number is null. The lookup filter is the lookupKey,
	 * or the number when that key is empty. When nothing is found, a fresh ContactInfo is cached
	 * in the application's weakRefs under the number. A non-empty display name always overrides
	 * the contact's name, and the wmid is always copied in.
	 */
	public static ContactInfo resolveContactInfo(Context context, VoiceCallData voiceCallData) {
		if (voiceCallData != null) {
			String number = voiceCallData.number;
			if (number != null) {
				_Application app = (_Application) context.getApplicationContext();
				
				String filter = voiceCallData.lookupKey;
				if (filter == null || filter.length() == 0) {
					filter = number;
				}
				
				ContactInfo contactInfo = ContactInfoLoader.getContactInfo(
						context, filter, -1L, voiceCallData);
				
				if (contactInfo == null) {
					contactInfo = new ContactInfo();
					
					if (!TextUtils.isEmpty(voiceCallData.displayName)) {
						contactInfo.setName(voiceCallData.displayName);
					}
					
					app.weakRefs.put(number, contactInfo);
				}
				
				if (voiceCallData.displayName != null && voiceCallData.displayName.length() != 0) {
					contactInfo.setName(voiceCallData.displayName);
				}
				contactInfo.setWmid(voiceCallData.wmid);
				return contactInfo;
			}
		}
		return null;
	}

	/**
	 * Delayed FinishCallTask posts go through this handler; see hideAfter.
	 */
	private final Handler handler = new CallScreenHandler(this, null);
	/**
	 * Static accessor so helper classes outside WMCall can post to the private handler.
	 */
	public static Handler getHandler(WMCall call) {
		return call.handler;
	}

	static Session parseSession(String wmidremote, String data) {
		if (data == null || data.length() == 0) {
			return null;
		}
		
		PayloadDecryptor decryptor = new PayloadDecryptor();
		String decrypted = decryptor.decrypt(data);
		if (decrypted == null) {
			return null;
		}
		
		String[] tokens = decrypted.split("\\|");
		if (tokens == null || tokens.length < 5) {
			return null;
		}
		
		String localIp = tokens[2];
		return new Session("", 0, localIp, wmidremote, 0);
	}
	
	private boolean canHandleCall() {
		return false;
	}

	/**
	 * Translates the launch action into a service command; none of its branches touch views.
	 */
	private void handleIntent() {

		Intent intent = null;
		String action = null;

		intent = getIntent();
		if (intent != null) {
			action = intent.getAction();
		}
		
		// With no intent or no action there is nothing to do, so the activity closes.
		if (action == null) {
			finish();
			
		} else {
			
			// Each branch compares the action with the same number of leading characters of a
			// constant. An empty action, which resumeIntent sends, matches nothing here and leaves
			// the running call as it is.
			int length = action.length();
			if (length == 0) {
				
			} else if (action.regionMatches(0,
					"ru.zalvolia.voice.INCOMING_CALL", 0, length)) {
				
				if (canHandleCall()) {
					finish();
					
				} else {
					Intent serviceIntent = new Intent();
					serviceIntent.setClass(this, WMCallService.class);
					serviceIntent.setAction(action);

					String remoteNumber = intent.getStringExtra("remote_number");
					
					String wmidremote = null;
					VoiceCallData cdata = (VoiceCallData) intent.getParcelableExtra("cdata");
					if (cdata != null) {
						callData = cdata;
						
						resolveContactInfo(this, cdata);
						if (cdata.number != null) {
							remoteNumber = cdata.number;
						}
						wmidremote = cdata.wmid;
						serviceIntent.putExtra("cdata", cdata);
					}
					
					// With no remote wmid in the call data, the application's own wmid is sent
					// instead.
					if (wmidremote == null || wmidremote.length() == 0) {
						wmidremote = ((_Application)getApplicationContext()).getWmid();
					}
					
					String data = intent.getStringExtra("data");
					// The session extra is added only when the data extra decrypts and parses;
					// otherwise the service gets the intent without it.
					Session session = parseSession(wmidremote, data);
					if (session != null) {
						serviceIntent.putExtra("session", session);
					}
					
					serviceIntent.putExtra("wmid", wmidremote);
					serviceIntent.putExtra("remote_number", remoteNumber);
					startService(serviceIntent);
				}
				
			} else if (action.regionMatches(0,
					"ru.zalvolia.voice.OUTGOING_CALL", 0, length)) {
				
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(this, WMCallService.class);
				serviceIntent.setAction(action);

				String remoteNumber = intent.getStringExtra("remote_number");
				String wmidremote = null;
				VoiceCallData cdata = (VoiceCallData) intent.getParcelableExtra("cdata");
					
				if (cdata != null) {
					callData = cdata;

					resolveContactInfo(this, cdata);
					if (cdata.number != null) {
						remoteNumber = cdata.number;
					}
					wmidremote = cdata.wmid;

					serviceIntent.putExtra("cdata", cdata);
				}
				
				// Same fallback as for incoming calls, but outgoing calls carry no session.
				if (wmidremote == null || wmidremote.length() == 0) {
					wmidremote = ((_Application)getApplicationContext()).getWmid();
				}
				serviceIntent.putExtra("wmid", wmidremote);
				serviceIntent.putExtra("remote_number", remoteNumber);
				startService(serviceIntent);
				
			} else if (action.regionMatches(0, Intent.ACTION_CALL, 0, length) ||
					action.regionMatches(0, Intent.ACTION_DIAL, 0, length) ||
					action.regionMatches(0, "android.intent.action.CALL_PRIVILEGED", 0, length)
					) {
				
				// The number is the decoded scheme-specific part of the data URI, so "tel:%2B7123"
				// becomes "+7123". The service is started with only that number, as an outgoing
				// call.
				Uri uri = intent.getData();
				String encodedSchemeSpecificPart = uri.getEncodedSchemeSpecificPart();
				
				String number = Uri.decode(encodedSchemeSpecificPart);
				
				Intent i = new Intent();
				i.setClass(this, WMCallService.class);
				i.setAction("ru.zalvolia.voice.OUTGOING_CALL");
				i.putExtra("remote_number", number);
				startService(i);
				
			} else {
				// Unknown actions close the screen without starting the service.
				finish();
			}
		}

	}

	private void bindCallService() {
		Intent intent = new Intent(this, WMCallService.class);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Acts only when the call screen exists and is hidden. It makes the screen visible, clears
	 * fullscreen, and forces the status bar back. notifyService is false from refreshWindowFlags
	 * and true from setScreenVisible(false).
	 */
	private void applyWindowFlags(LayoutParams wp, boolean notifyService) {
		CallScreen screen = callScreen;
		if (screen != null) {
			if (!screen.isShown()) {
				screen.resetView(true);
				screen.setVisibility(View.VISIBLE);
				
				wp.flags &= ~LayoutParams.FLAG_FULLSCREEN;
				wp.flags |= LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				Window window = getWindow();
				window.setAttributes(wp);
				
				if (service != null && notifyService) {
					service.onCallScreenShown();
				}
			}
		}
	}

	private void initViews() {
		// Create the call notification screen
		callScreen = (CallScreen) findViewById(R.id.callscreen);

		// Show the dialing content
		callScreen.setCallType(getText(R.string.call_outgoing));
		callScreen.getCallerView().setCallTypeIcon(R.drawable.sym_action_call);

		// Each new screen starts idle until a callback sets an incoming or outgoing state.
		state = S_NONE;
		
		callScreen.setHangupButtonListener(new HangupAction(this, null));
		
		callScreen.setIncomingCallActionListener(new CallActionController(this, null));

		callScreen.setMuteButtonListener(new MuteSetter(this, null));
		
		callScreen.setAudioButtonListener(new AudioRouteSetter(this, null));
		
		callScreen.setConfirmSasButtonListener(new SasConfirmAction(this, null));
	}

	public void answer() {
		
		// 4 matches none of the named constants, so a later showEndReason treats it as an active
		// call and shows the ended text.
		state = 4;
		callScreen.setActiveCall(
				service.createCallInfo(callData),
				getString(R.string.callstate_answering));

		Intent intent = new Intent(this, WMCallService.class);
		intent.setAction("ru.zalvolia.voice.ANSWER_CALL");
		startService(intent);
	}

	/**
	 * Tells the service through an intent, shows the ended text, and closes after 3 s.
	 */
	private void denyIncomingCall() {
		state = S_NONE;
		
		Intent intent = new Intent(this, WMCallService.class);
		intent.setAction("ru.zalvolia.voice.DENYU_CALL");
		startService(intent);

		callScreen.setActiveCall(
				service.createCallInfo(callData),
				getString(R.string.callstate_ended));
		scheduleHide();
	}

	/**
	 * Window flags are restored first so the closing text is visible even if the call screen was
	 * hidden.
	 */
	public void showEndReason(int error) {
		refreshWindowFlags();
		if (service != null) {
			// Sets bit 0x01 of the service's stateFlags, as onHangup and hangUpAndFinish also do.
			service.stateFlags |= 0x01;
		}
		
		// While still starting, error 1 shows the transferred text and any other code shows not
		// connected. From any other non-idle state the text is ended, and from S_NONE the text is
		// left unchanged.
		if (state == S_STARTING) {
			if (error == 1) {
				callScreen.setActiveCall(
						service.createCallInfo(callData),
						getString(R.string.callstate_transfered));
			} else {
				callScreen.setActiveCall(
						service.createCallInfo(callData),
						getString(R.string.callstate_not_connected));
			}
		} else if (state != S_NONE) {
			callScreen.setActiveCall(service.createCallInfo(callData),
					getString(R.string.callstate_ended));
		}
		state = S_NONE;
	}
	
	private void scheduleHide() {
		hideAfter(3000);
	}
	
	void hideAfter(int millis) {
		// FinishCallTask runs on the main thread after the delay; scheduleHide uses 3000 ms and
		// onNoAnswer 5500 ms.
		handler.postDelayed(new FinishCallTask(this), millis);
	}

	private void registerCallReceiver() {
		
		IntentFilter scoStateUpdates = new IntentFilter();
		
		// The receiver follows Bluetooth SCO state changes, and refreshAudioState brings the audio
		// buttons up to date at once instead of waiting for the first broadcast.
		String scoStateAction = AudioRouting.getScoStateAction();
		scoStateUpdates.addAction(scoStateAction);
		
		scoStateReceiver = new CallEventReceiver(this);
		registerReceiver(scoStateReceiver, scoStateUpdates);

		callScreen.refreshAudioState();
	}

	private BroadcastReceiver callReceiver;
	
	public void onBroadcast(Intent intent) {
		// Message 1 is what sendBroadcastMessage puts on the WMCall.Broadcast action; other values
		// are ignored.
		switch (intent.getIntExtra("Message", 0)) {
			case 1:
				hangUpAndFinish();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so Back does not close the screen directly; it asks the bound
		// service to end the call and does nothing when unbound.
		if (service != null) {
			service.endCall();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the layout is set, while callScreen is still null.
		handleIntent();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wmcall);
		
		// Volume keys adjust the voice-call stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		initViews();
	}

	@Override
	protected void onDestroy() {
		if (service != null) {
			service.endCall();
		}
		super.onDestroy();
	}

	private void refreshWindowFlags() {
		Window window = getWindow();
		LayoutParams attributes = window.getAttributes();
		applyWindowFlags(attributes, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			
			int streamVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			int maxLevel = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			
			// After super has handled the key, the voice-call volume is capped at 90% of its
			// maximum, rounded down: with a maximum of 5 the cap is (int) 4.5 = 4, so a level of 5
			// is set back to 4.
			int volumeLevel = (int) (maxLevel * 0.9);
			if (streamVolume > volumeLevel) {
				am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volumeLevel, 0);
			}
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes onResume's binding and registrations. Failures are swallowed because a receiver
		// may never have been registered, for example when registration failed in onResume.
		if (serviceConnection != null) unbindService(serviceConnection);
		
		try {
			unregisterReceiver(scoStateReceiver);
		} catch (Throwable t) {}
		
		try {
			if (callReceiver != null) {
				unregisterReceiver(callReceiver);
			}
		} catch (Throwable t) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding in onResume and unbinding in onPause keep the service connection limited to the
		// time the screen is in front.
		bindCallService();
		
		registerCallReceiver();
		
		try {
			callReceiver = new CallReceiver(this);
			IntentFilter intentFilter = new IntentFilter("ru.zalvolia.voice.WMCall.Broadcast");
			registerReceiver(callReceiver, intentFilter);
		} catch (Throwable t) {
			
		}
		
	}

	public void onAnswering() {
		callScreen.setActiveCall(
				service.createCallInfo(callData), 
				getString(R.string.callstate_answering));
	}

	public void onBusyTone() {
        state = S_NONE;
        
		callScreen.setActiveCall(
				service.createCallInfo(callData),
				getString(R.string.callstate_busy));

		scheduleHide();
	}

	public void onCallState(KeyAgreementState callState) {
        // Touches from a cheek are ignored once the call is in this state.
        getWindow().addFlags(LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        String message = getString(R.string.callstate_callstatus);
		callScreen.setActiveCall(
				service.createCallInfo(callData), 
				message, callState);
		
		// S_BUSY is set only after the screen is updated, and the service is notified last.
		state = S_BUSY;
		service.notifyWaiter();
	}

	public void onCallStatus() {
		callScreen.setActiveCall(
				service.createCallInfo(callData),
				getString(R.string.callstate_connected));
	}

	public void onContactEntry(ContactEntry value) {

		onIncomingCall(value.number, value.contactInfo);
		
	}

	public void showProgress(Integer value) {
		callScreen.showProgress(value.intValue());
	}

	public void onError(Integer errorCode) {
		state = S_NONE;
        int msgId = R.string.callstate_link_failed;
		if (errorCode != null) {
			// -5 shows answered elsewhere, -3 shows not answered, and null or any other code shows
			// link failed; this path does not schedule a close.
			switch (errorCode) {
				case -5:
					msgId = R.string.callstate_answered_elsewhere;
					break;
				case -3:
					msgId = R.string.callstate_not_answered;
					break;
				default:
					break;
			}
		}
		
		callScreen.setActiveCall(
				service.createCallInfo(callData), 
				getString(msgId));
	}

	public void onFatalError(String message) {
		state = S_NONE;
		callScreen.setActiveCall(
				service.createCallInfo(callData), 
				getString(R.string.callstate_failed));
		
		if (message != null) {
			Log.e("WMC#_", "WMC#_ " + message);
		}
		
		// The dialog appears only for a non-null message on a screen that is not finishing.
		if (message == null || isFinishing()) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Fatal Error");
		
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new CancelClickListener(this));
		
		try {
			builder.show();
		} catch (Throwable t) {
			// state is already S_NONE, so this call changes no text; it only restores window flags
			// and sets the service flag bit.
			showEndReason(1);
		}
	}

	public void onIncomingCall(String wmid, ContactInfo contactInfo) {
		state = S_INCOMING;
		
		callScreen.setIncomingCall(contactInfo, getText(R.string.call_incoming));
		
		loadAvatar(contactInfo);

		// The recording indicator appears only when a recording file is found.
		if (FileBackedSource.findRecordingFile(this) != null) {
			callScreen.showRecordingIndicator();
		}
	}

	private void loadAvatar(ContactInfo contactInfo) {
		ImageView avatarView = callScreen.getCallerView().getAvatarView();
		Object tag = avatarView.getTag();
		// The tag is a once-only guard: after the first load it holds the ContactInfo, and later
		// calls skip loading.
		if (tag == null) {
			
			// Images are cached on disk but not in memory and decoded as RGB_565, which uses 2
			// bytes per pixel.
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.delayBeforeLoading(0)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			
			String uriAvatarSource = AvatarLoader.buildUri(contactInfo.getNumber(), "big");
			
			_Application app = (_Application) getApplicationContext();
			avatarView.setTag(contactInfo);
			app.getImageLoader().displayImage(uriAvatarSource, 
					avatarView, 
					defaultOptions,
					
					new CallImageListener(this));
		}
		
	}

	public void onNoAnswer() {
		callScreen.setActiveCall(
				service.createCallInfo(callData),
				getString(R.string.callstate_line_busy));
		
		state = S_NONE;
		// The longer delay keeps the line-busy text on screen 2.5 s longer than scheduleHide does.
		hideAfter(5500);
	}

    public void onOutgoingCall(String address, ContactInfo contactInfo) {
		state = S_STARTING;

		callScreen.setActiveCall(contactInfo, getString(R.string.callstate_answering));
		loadAvatar(contactInfo);
	}

	public void onHangup() {
		if (service != null) {
			service.stateFlags |=  0x01;
		}
		
		// showEndReason sets the same flag bit again; from S_STARTING, error 1 selects the
		// transferred text.
		showEndReason(1);
		
		scheduleHide();
	}

	public void onHeld() {
		callScreen.setActiveCall(service.createCallInfo(callData),
				getString(R.string.callstate_held));
	}

	public void onOutgoingContact(ContactEntry entry) {
		onOutgoingCall(entry.number, entry.contactInfo);
	}

	public void onProximityChanged(Float value) {
		
		// A value below CallThread.speedThreshold shows a dialog whose buttons are handled by
		// DismissClickListener and RejectClickListener; show failures are ignored.
		if (value < CallThread.speedThreshold) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.speed_warning_title);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			
			builder.setMessage(R.string.speakerphone_warning);
			builder.setCancelable(false);
			
			builder.setPositiveButton(
					R.string.speakerphone_dnot_remind, 
					new DismissClickListener(this));
			
			builder.setNegativeButton(
					R.string.speakerphone_reject,
					new RejectClickListener(this));
			
			if (builder != null) {
				try {
					builder.show();
				} catch (Throwable t) {
					
				}
			}
		}
		
	}

	public void onRejected() {
		state = S_NONE;
		
		callScreen.setActiveCall(
				service.createCallInfo(callData),
				getString(R.string.callstate_rejected));
		scheduleHide();
	}

	public void setProgressValue(Integer value) {
		callScreen.setProgressValue(value.intValue());
		
	}

	public void onScreenVisible(Boolean value) {
		setScreenVisible(value.booleanValue());
	}

	public void onSecureError(String message) {
		if (isFinishing()) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.not_found_title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.call_secure_failed_alert);

		builder.setCancelable(false);
		
		builder.setPositiveButton(
				android.R.string.ok, 
				new AnswerClickListener(this));
		
		try {
			builder.show();
		} catch (Throwable t) {
			// If the dialog cannot be shown, the call is ended right away.
			hangUpAndFinish();
		}
		
	}

	public void onStatusText() {
		callScreen.setStatus(getText(R.string.callstate_stunerror));
	}

	public void onTimeout() {
		state = S_NONE;
		callScreen.setActiveCall(
				service.createCallInfo(callData),
				getString(R.string.call_timeout_alert));
		// state was just set to S_NONE, so showEndReason keeps the timeout text and only restores
		// window flags and the service flag.
		showEndReason(1);
		scheduleHide();
	}

	private boolean setScreenVisible(boolean isVisible) {
        Window window = getWindow();
		LayoutParams attributes = window.getAttributes();

		// true hides the call screen and makes the window fullscreen; false restores it through
		// applyWindowFlags and notifies the service. Both branches return true.
		if (isVisible) {
			if (callScreen != null) {
				callScreen.resetView(true);
			}
			attributes.flags &= ~LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
			attributes.flags |= LayoutParams.FLAG_FULLSCREEN;
			
			window.setAttributes(attributes);
			callScreen.setVisibility(View.GONE);
		} else {
			applyWindowFlags(attributes, true);
		}
		return true;
	}

	public void setMute(boolean muteValue) {
		Intent intent = new Intent(this, WMCallService.class);
		intent.setAction("ru.zalvolia.voice.SET_MUTE");
		intent.putExtra("MuteValue", muteValue);
		startService(intent);
	}

	public void hangUpAndFinish() {
		
		// Resets the state, marks the service flag bit and stops the call on a bound service, then
		// closes after 3 s.
		state = S_NONE;
		
		if (service != null) {
			service.stateFlags |=  0x01;
			service.stopCurrentCall();
		}
		
		scheduleHide();
	}
	
	public static void recordMissedCall(Context context, String number, long date, ContactInfo contactInfo) {
		_Application app = (_Application) context.getApplicationContext();
		
		CallEventListener eventListener = app.getServiceListener();
		// With an active service listener only the broadcast is sent; otherwise the missed call is
		// written to the call log and a notification is shown first.
		if (eventListener != null && eventListener.isActive()) {
			sendBroadcastMessage(context);
		} else {
			CallLogWriter.addMissedCall(context, number, date, contactInfo);
			
			NotificationHelper.showMissedCallNotification(context, date, contactInfo);
			sendBroadcastMessage(context);
		}
	}

	public static void notifyMissedCall(Context context, VoiceCallData voiceCallData, long date) {
		if (voiceCallData == null) {
			return;
		}
		
		// Nothing is recorded when the call data is null or has no number, because
		// resolveContactInfo returns null then.
		ContactInfo contactInfo = resolveContactInfo(context, voiceCallData);
		if (contactInfo != null) {
			String number = voiceCallData.number;
			recordMissedCall(context, number, date, contactInfo);
		}
	}

	public void showSasScreen() {
		callScreen.showSasPanel();
	}

	public void hideSasScreen() {
		callScreen.hideSasPanel();
	}

	/**
	 * Public static wrappers give helper classes access to the private denyIncomingCall and
	 * scheduleHide.
	 */
	public static void denyIncomingCall(WMCall call) {
		call.denyIncomingCall();
	}

	public static void scheduleHide(WMCall call) {
		call.scheduleHide();
	}

	/**
	 * Opens the call screen for an outgoing call from a service context; the call data carries
	 * the call's timestamp.
	 */
	public static void start(Context context, VoiceCallData voiceCallData, long timestamp) {
		// Writes the timestamp into the caller's object before it is put into the intent.
		voiceCallData.timestamp = timestamp;
		Intent intent = new Intent(context, WMCall.class);
		intent.setAction("ru.zalvolia.voice.OUTGOING_CALL");
		// NEW_TASK is required when starting an activity from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("cdata", voiceCallData);
		intent.putExtra("remote_number", voiceCallData.number);
		context.startActivity(intent);
	}

	/**
	 * The intent that brings the running call's screen back; the empty action starts nothing in
	 * handleIntent.
	 */
	public static Intent resumeIntent(Context context) {
		return new Intent(context, WMCall.class).setAction("")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	public static void resume(_Application app) {
		app.startActivity(resumeIntent(app));
	}

	/**
	 * Message 1 is the code onBroadcast maps to hangUpAndFinish.
	 */
	public static void sendBroadcastMessage(Context context) {
		Intent intent = new Intent("ru.zalvolia.voice.WMCall.Broadcast");
		intent.putExtra("Message", 1);
		context.sendBroadcast(intent);
	}

}
