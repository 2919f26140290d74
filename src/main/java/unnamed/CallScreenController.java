/*
 * Ties a call's lifecycle to the device's power, lock-screen and proximity state. For each
 * CallState, onCallStateChanged picks which wake and Wi-Fi locks are held, whether the keyguard is
 * disabled, and whether the proximity sensor and tilt detector listen. The tilt detector reports
 * back through ControllerModeListener into setTiltState. That stores the tilt state used to filter
 * proximity readings and recomputes the locks. Proximity changes reach the ProximityListener from
 * onSensorChanged.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

public class CallScreenController implements SensorEventListener {

    private final WifiManager.WifiLock wifiLock;
    private final PowerManager.WakeLock fullWakeLock;
    private final PowerManager.WakeLock partialWakeLock;
    private final WakeLockHelper wakeLockHelper;
    private final PowerManager powerManager;
    private final KeyguardManager.KeyguardLock keyguardLock;
    private final KeyguardManager keyguardManager;
    private final TiltDetector tiltDetector;
    private final boolean wifiPowerActive;
    private final KeyguardState keyguardState;
    private ProximityListener listener;
    private SensorManager sensorManager;
    private boolean sensorRegistered = false;
    private boolean keyguardDisabled;
    private Sensor proximitySensor;
    /**
     * Set again on each registration so that the reading delivered right after registering is
     * dropped.
     */
    private boolean firstReading = true;
    /**
     * Last proximity value passed to the listener; it only moves to near while tiltState is 1.
     */
    private boolean nearState = false;
    /**
     * Latest value from the tilt detector: 2 keeps the bright screen lock in updateWakeLocks, and
     * 1 lets proximity report near.
     */
    int tiltState = 0;

    public CallScreenController(Context context, ProximityListener proximityListener) {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.listener = proximityListener;
        // Not reference counted, like the partial and Wi-Fi locks: one release undoes any number
        // of acquires, so the repeated acquires made on each state change never pile up.
        this.fullWakeLock = this.powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "WmCall Full Lock");
        this.fullWakeLock.setReferenceCounted(false);
        this.partialWakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WmCall Partial");
        this.partialWakeLock.setReferenceCounted(false);
        this.wakeLockHelper = new WakeLockHelper(this.powerManager);
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        this.keyguardState = new KeyguardStateFactory().create(this.keyguardManager);
        this.keyguardLock = this.keyguardManager.newKeyguardLock("WmCall KeyGuard");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WmCall Wifi");
        this.wifiLock.setReferenceCounted(false);
        this.tiltDetector = new TiltDetector(context, new ControllerModeListener(this));
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        this.wifiPowerActive = readWifiPowerMode(context);
    }

    /**
     * Reads a secure system setting with -1 as the default when it is absent, so only an explicit
     * 0 makes this false; an absent setting or any other value counts as active.
     */
    private boolean readWifiPowerMode(Context context) {
        String name = "wifi_pwr_active_mode";
        int activeSetting = -1;
        activeSetting = Settings.Secure.getInt(context.getContentResolver(), name, activeSetting);
        return activeSetting != 0;
    }

    /**
     * Mode 0 holds the bright screen lock plus the CPU and Wi-Fi locks; mode 1 drops the screen
     * lock but keeps CPU and Wi-Fi; mode 2 releases everything; mode 3 is mode 1 plus the helper's
     * lock. Each mode sets all four locks, so the outcome depends only on the last mode applied,
     * and other values change nothing. Synchronized because both call-state changes and tilt
     * callbacks switch modes.
     */
    private synchronized void applyWakeLocks(int mode) {
        switch (mode) {
            case 0:
                this.fullWakeLock.acquire();
                this.partialWakeLock.acquire();
                this.wifiLock.acquire();
                this.wakeLockHelper.releaseSafely();
                break;

            case 1:
                this.fullWakeLock.release();
                this.partialWakeLock.acquire();
                this.wifiLock.acquire();
                this.wakeLockHelper.releaseSafely();
                break;

            case 2:
                this.fullWakeLock.release();
                this.partialWakeLock.release();
                this.wifiLock.release();
                this.wakeLockHelper.releaseSafely();
                break;

            case 3:
                this.partialWakeLock.acquire();
                this.wakeLockHelper.acquireIfNotHeld();
                this.wifiLock.acquire();
                this.fullWakeLock.release();
                break;
        }
        return;
    }

    private void registerSensor() {
        // Guarded so that a device without a proximity sensor is skipped and a second registration
        // while already registered does nothing.
        if (proximitySensor != null && !this.sensorRegistered) {
            this.firstReading = true;
            this.sensorManager.registerListener(this, this.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            this.sensorRegistered = true;
        }
    }

    private void unregisterSensor() {
        if (proximitySensor != null && this.sensorRegistered) {
            // Cleared before unregistering so that onSensorChanged ignores readings still
            // arriving.
            this.sensorRegistered = false;
            this.sensorManager.unregisterListener(this);
        }
    }

    private void disableKeyguard() {
        // Disables only when locked and records that it did, so reenableKeyguard undoes only a
        // disable made here; on older platforms the lock is always treated as locked.
        if (isKeyguardLocked()) {
            keyguardLock.disableKeyguard();
            this.keyguardDisabled = true;
        }
    }

    private void reenableKeyguard() {
        if (this.keyguardDisabled) {
            keyguardLock.reenableKeyguard();
            this.keyguardDisabled = false;
        }
    }

    private boolean isKeyguardLocked() {
        return keyguardState.isLocked();
    }

    /**
     * Example: tiltState 1 with the Wi-Fi power setting active gives mode 3, dropping the bright
     * screen lock; tiltState 2, or the setting at 0, gives mode 0 and keeps the screen bright.
     */
    void updateWakeLocks() {
        if (this.tiltState != 2 && wifiPowerActive) {
            applyWakeLocks(3);
        } else {
            applyWakeLocks(0);
        }
    }

    void setTiltState(int tiltState) {
        this.tiltState = tiltState;
        updateWakeLocks();
    }

    public void onCallStateChanged(CallState callState) {
        switch (callState) {
            // Idle stops both listeners, releases every lock and restores the keyguard if this
            // class disabled it.
            case IDLE:
                unregisterSensor();
                applyWakeLocks(2);
                this.tiltDetector.setListening(false);
                reenableKeyguard();
                break;
            // Processing keeps CPU and Wi-Fi awake but lets the screen dim and the lock screen
            // return.
            case PROCESSING:
                this.tiltDetector.setListening(true);
                registerSensor();
                applyWakeLocks(1);
                reenableKeyguard();
                break;
            // Interactive forces the screen on and lifts the lock screen.
            case INTERACTIVE:
                this.tiltDetector.setListening(true);
                registerSensor();
                applyWakeLocks(0);
                disableKeyguard();
                break;
            // During a call the screen lock follows the tilt state through updateWakeLocks.
            case IN_CALL:
                this.tiltDetector.setListening(true);
                registerSensor();
                updateWakeLocks();
                disableKeyguard();
                break;
        }
        return;
    }

    /**
     * Releases the sensor, tilt listening and every lock directly, matching mode 2.
     */
    public void releaseAll() {
        unregisterSensor();
        this.tiltDetector.setListening(false);
        this.fullWakeLock.release();
        this.partialWakeLock.release();
        this.wifiLock.release();
        this.wakeLockHelper.releaseSafely();
    }

    public void reset() {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // the first reading after registering is skipped
        if (this.sensorRegistered && !this.firstReading) {
            float distance = event.values[0];
            // Readings count as near from 0 up to but not including 5, and only below the sensor's
            // maximum range. For example, 3.0 on a sensor with range 5.0 is near and 5.0 is far;
            // on a sensor with range 1.0, a reading of 1.0 is far.
            boolean nearValue = distance >= 0.0f && distance < 5.0f && distance < event.sensor.getMaximumRange();

            if (this.nearState != nearValue) {
                // a change to far is always passed on; a change to near only when tiltState is 1,
                // otherwise the stored state stays far
                if (!nearValue || this.tiltState == 1) {
                    this.nearState = nearValue;
                    if (this.listener != null) {
                        this.listener.onNearChanged(nearValue);
                    }
                }
            }
        }

        // Cleared after any event, so exactly one reading is dropped per registration.
        if (this.firstReading) {
            this.firstReading = false;
        }
    }
}
