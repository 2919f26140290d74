/*
 * Passes each new checked state of the compound button straight to the MuteListener, so checked
 * true calls onMuteChanged(true).
 */
package unnamed;

import android.widget.CompoundButton;

import ru.zalvolia.voice.ui.CallControls;

public class ToggleListener implements CompoundButton.OnCheckedChangeListener {

	final CallControls controls;
	final MuteListener listener;

	public ToggleListener(CallControls controls, MuteListener listener) {
		this.controls = controls;
		this.listener = listener;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		listener.onMuteChanged(isChecked);
	}

}
