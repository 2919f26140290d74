/*
 * Click handler that forwards every click, whatever the view, straight to the supplied
 * HangupListener's onHangup callback.
 */
package unnamed;

import android.view.View;

import ru.zalvolia.voice.ui.CallControls;

public class ActionClickListener implements View.OnClickListener {
	final CallControls controls;
	final HangupListener action;

	public ActionClickListener(CallControls controls, HangupListener action) {
		this.controls = controls;
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		action.onHangup();
	}
}
