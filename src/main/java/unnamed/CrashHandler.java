/*
 * Uncaught-exception handler that releases everything the CallScreenController holds when a thread
 * dies; the exception is passed to no other handler. The ServiceStopTask constructor argument is
 * unused.
 */
package unnamed;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final CallScreenController owner;

    private CrashHandler(CallScreenController callScreenController) {
        this.owner = callScreenController;
    }

    public CrashHandler(CallScreenController callScreenController, ServiceStopTask serviceStopTask) {
        this(callScreenController);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable th) {
        this.owner.releaseAll();
    }
}
