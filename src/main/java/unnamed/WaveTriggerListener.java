/*
 * Maps triggers of the multi-wave control to call actions: target 0 accepts the call and target 2
 * declines it. Grab, grab-state and release events are ignored.
 */
package unnamed;

import android.view.View;

import com.android._internal.widget.multiwaveview.MultiWaveView;

import ru.zalvolia.voice.ui.CallControls;

public class WaveTriggerListener implements MultiWaveView.OnTriggerListener {

	final CallControls controls;
	final CallActionListener callbacks;

	public WaveTriggerListener(CallControls controls,
			CallActionListener callbacks) {
		super();
		this.controls = controls;
		this.callbacks = callbacks;
	}

	@Override
	public void onGrabbed(View v, int handle) {
		// nothing to do
	}

	@Override
	public void onGrabbedStateChange(View v, int handle) {
		// nothing to do
	}

	@Override
	public void onReleased(View v, int handle) {
		// nothing to do
	}

	@Override
	public void onTrigger(View v, int target) {
		// Any other target index, such as 1 or 3, is dropped without a callback.
		switch (target) {
		case 0:
			callbacks.onAccept();
			break;
		case 2:
			callbacks.onDecline();
			break;
		default:
			break;
		}
	}
}
