/*
 * Task that sends the call manager's cancel request for a number up to three times, using the call
 * thread's auth token, device id and ready value, then optionally reports call statistics. The
 * statistics call runs after the retries whether or not any attempt succeeded. It uses the three
 * values and the cipher spec captured at construction.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;

import ru.zalvolia.voice._Application;

class ConnectRunnable implements Runnable {

    final CallThread manager;
    final boolean showResult;
    final float primaryValue, secondaryValue, tertiaryValue;
    final CipherSpec cipherSpec;
    final _Application application;
    final String number;

    ConnectRunnable(CallThread manager, _Application application, String number, boolean showResult, float primaryValue, float secondaryValue, float tertiaryValue, CipherSpec cipherSpec) {
        this.manager = manager;
        this.application = application;
        this.number = number;
        this.showResult = showResult;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.tertiaryValue = tertiaryValue;
        this.cipherSpec = cipherSpec;
    }

    @Override
    public void run() {
        // Read when the task runs, so a token changed on the call thread after construction is the
        // one sent.
        String numberWithTag = manager.authToken;

        // up to three attempts, stopping at the first successful reply
        for (int i = 0; i < 3; i++) {
            try {
                ServerResponse response = application.callManager.cancelCall(numberWithTag, number, manager.deviceId, manager.ready);
                // a null reply, a nonzero status or an exception counts as a failed attempt; three
                // failures give up
                if (response != null && response.status == 0) {
                    break;
                }
            } catch (Throwable th) {
                // The exception is logged to the crash reporter and the loop moves on to the next
                // attempt.
                Crashlytics.logException(th);
            }
        }

        if (showResult) {
            manager.reportStats(primaryValue, secondaryValue, tertiaryValue, cipherSpec, true);
        }
    }
}
