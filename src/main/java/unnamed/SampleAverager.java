/*
 * Background task that samples CPU usage every three seconds from successive stat snapshots. It
 * keeps a running average that halves the weight of older samples, with -1 meaning no sample yet.
 */
package unnamed;

final class SampleAverager implements Runnable {

    private final Object lock = new Object();
    private volatile double average = -1.0;
    private String lastToken;

    private void updateAverage() {
        String token = LinuxCpuUtils.readCpuStat();

        if (lastToken != null) {
            float sample = LinuxCpuUtils.computeCpuUsage(lastToken, token);
            if (-1.0f != sample) {
                if (-1.0 == average) {
                    average = sample;
                } else {
                    // Example: an average of 40 and a sample of 60 give 50; a following sample of
                    // 20 gives 35.
                    average = (average + sample) / 2.0;
                }
            }
        }

        if (token != null) {
            lastToken = token;
        }
    }

    /**
     * Notifying this lock wakes run early for an extra sample; interrupting the thread while it
     * waits ends it.
     */
    public Object getLock() {
        return lock;
    }

    public float getAverage() {
        return (float) average;
    }

    @Override
    public void run() {
        do {
            updateAverage();
            synchronized (lock) {
                try {
                    lock.wait(3000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } while (true);
    }
}
