/*
 * Bound service that returns the binder of a Messenger, so messages sent by clients are processed
 * by a CallMessageHandler built around this service.
 */
package ru.zalvolia.voice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import unnamed.CallMessageHandler;

public class ControlService extends Service {
	
	final Messenger messenger = new Messenger(new CallMessageHandler(this));
	
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
	
}
