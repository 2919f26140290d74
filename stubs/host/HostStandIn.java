/*
 * Stand-in for the host app, which is not rebuilt here: what the host does for one phone, and no
 * more. It registers the phone's device (SignalingClient.requestAccess), binds ControlService and
 * sends it the messages of a call it places (arg1=1, the callee's WMID as the number) or receives
 * (arg1=5, the session's call data with the "data" payload that WMCall.parseSession reads). In
 * place of the host's push it asks the server stand-in for the calls waiting for its WMID
 * (GET /calls/{wmid}); a call it handed over that still rings on this phone when the server has
 * closed its session (the caller gave up) it ends with arg1=2, as the host passes on the end of a
 * call. run-call.sh drives two of them, one on each phone.
 */
package host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import ru.wmcall.plugin.VoiceCallData;
import ru.zalvolia.voice.ControlService;
import ru.zalvolia.voice.WMCallService;
import ru.zalvolia.voice._Application;
import unnamed.Base64Codec;
import unnamed.DeviceIdResolver;
import unnamed.SignalingClient;

public class HostStandIn implements ServiceConnection {
	private final _Application app;
	private Messenger control;
	private VoiceCallData ringing; // the last call handed over with arg1=5

	public HostStandIn(Context context) {
		app = (_Application) context.getApplicationContext();
		app.bindService(new Intent(app, ControlService.class), this, Context.BIND_AUTO_CREATE);
	}

	/** 0 when the server gave this device its secret (requestAccess's result). */
	public int register(String wmid) {
		return app.callManager.requestAccess(app, wmid, UUID.randomUUID().toString(),
				new DeviceIdResolver().getDeviceIdOrFallback(app), "");
	}

	public boolean isBound() {
		return control != null;
	}

	/** The user calls a WMID. */
	public void placeCall(String wmid) throws RemoteException {
		VoiceCallData data = new VoiceCallData();
		data.number = wmid;
		send(1, data);
	}

	/**
	 * The push: hands the first call waiting for this phone's WMID to ControlService; false when none
	 * waits. First, the end of a call handed over that rings here unanswered (service state 2) while
	 * its session is closed goes to ControlService as arg1=2.
	 */
	public boolean checkIncoming() throws Exception {
		WMCallService service = (WMCallService) app.getServiceListener();
		if (ringing != null && service != null && service.getState() == 2
				&& app.callManager.checkSessionState(ringing.callerId, ringing.sessionId) == 1) {
			VoiceCallData ended = new VoiceCallData();
			ended.callerId = ringing.sessionId; // the caller id as WMCallService.getCallerId gives it
			ended.deviceId = ringing.deviceId; // the caller's device
			ringing = null;
			send(2, ended);
		}
		String url = SignalingClient.serverUrl("https://signaling.voice.example") + "/calls/" + app.getWmid();
		JSONArray sessions = new JSONObject(EntityUtils.toString(app.getHttpClient().execute(new HttpGet(url)).getEntity()))
				.getJSONArray("sessions");
		JSONObject session = sessions.optJSONObject(0);
		if (session == null || ringing != null && ringing.sessionId.equals(session.getString("sessionId"))) {
			return false;
		}
		VoiceCallData data = new VoiceCallData();
		data.number = data.wmid = session.getString("wmid");
		data.sessionId = session.getString("sessionId");
		data.deviceId = session.getString("deviceid");
		data.callerId = app.getZcx(); // the id whose cookie the app's server calls carry
		data.timestamp = System.currentTimeMillis();
		// caller's wmid | caller's device | session id | stats id | time
		data.extraData = Base64Codec.encode((data.wmid + '|' + data.deviceId + '|' + data.sessionId + '|'
				+ session.getLong("intsessid") + '|' + data.timestamp / 1000).getBytes("UTF-8"));
		send(5, data);
		ringing = data;
		return true;
	}

	private void send(int arg1, VoiceCallData data) throws RemoteException {
		Message message = Message.obtain(null, 0, arg1, 0);
		Bundle bundle = new Bundle();
		bundle.putParcelable("cdata", data);
		message.setData(bundle);
		control.send(message);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		control = new Messenger(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		control = null;
	}
}
