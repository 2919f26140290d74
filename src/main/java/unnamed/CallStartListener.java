/*
 * On click, sets a new active call on the controls, built from the SAS field's current text and
 * the flag true, and then invokes the confirm callback.
 */
package unnamed;

import android.view.View;

import ru.zalvolia.voice.ui.CallControls;

public class CallStartListener implements View.OnClickListener {

	final CallControls controls;

	final SasConfirmListener action;

	public CallStartListener(CallControls controls, SasConfirmListener action) {
		this.controls = controls;
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		controls.setActiveCall(new CallInfo(CallControls.getSasField(controls)
				.getText().toString(), true));
		action.onConfirm();
	}

}
