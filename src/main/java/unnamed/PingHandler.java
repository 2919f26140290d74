/*
 * Drives a repeating ping on the controls' pingView. Each message pings the view, and the chain
 * ends at the first message that finds the view not visible.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import ru.zalvolia.voice.ui.CallControls;

public class PingHandler extends Handler {

	final CallControls controls;

	public PingHandler(CallControls controls) {
		super();
		this.controls = controls;
	}

	@Override
	public void handleMessage(Message msg) {
		if (controls.pingView.getVisibility() == View.VISIBLE) {
			controls.pingView.ping();
			// re-schedule the next ping while the view stays visible
			CallControls.getPingHandler(controls).sendEmptyMessageDelayed(0, 1200);
		}
	}
}
