/*
 * Forwards tilt changes to CallScreenController, which stores the state and recomputes its wake
 * locks.
 */
package unnamed;

class ControllerModeListener implements TiltCallback {
    final CallScreenController controller;

    ControllerModeListener(CallScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onTiltChanged(int state) {
        controller.setTiltState(state);
    }
}
