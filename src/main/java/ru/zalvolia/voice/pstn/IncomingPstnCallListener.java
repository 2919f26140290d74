package ru.zalvolia.voice.pstn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import ru.zalvolia.voice.WMCallService;

/**
 * Watches PHONE_STATE; a cellular call that rings or is taken while a call runs is reported to
 * the service as a held call.
 */
public class IncomingPstnCallListener extends BroadcastReceiver {
	private final WMCallService service;

	public IncomingPstnCallListener(WMCallService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (state != null && !TelephonyManager.EXTRA_STATE_IDLE.equals(state)
				&& service.isCancelled()) {
			service.onHeld();
		}
	}
}
