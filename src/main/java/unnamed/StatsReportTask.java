package unnamed;

/**
 * Sends cipher timings on its own thread. Speed -1 marks that no speed was measured, and the error
 * flag is false.
 */
class StatsReportTask implements Runnable {
    final CallThread owner;
    final long writeMs;
    final long readMs;
    final CipherSpec stats;

    StatsReportTask(CallThread owner, long writeMs, long readMs, CipherSpec stats) {
        this.owner = owner;
        this.writeMs = writeMs;
        this.readMs = readMs;
        this.stats = stats;
    }

    @Override
    public void run() {
        this.owner.reportStats(writeMs, readMs, -1.0F, this.stats, false);
    }
}
