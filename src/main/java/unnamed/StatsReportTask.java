package unnamed;

/**
 * Sends cipher timings on its own thread. Speed -1 marks that no speed was measured, and the error
 * flag is false.
 */
class StatsReportTask implements Runnable {
    final CallThread owner;
    final long decodeMs;
    final long encodeMs;
    final CipherSpec stats;

    StatsReportTask(CallThread owner, long decodeMs, long encodeMs, CipherSpec stats) {
        this.owner = owner;
        this.decodeMs = decodeMs;
        this.encodeMs = encodeMs;
        this.stats = stats;
    }

    @Override
    public void run() {
        this.owner.reportStats(decodeMs, encodeMs, -1.0F, this.stats, false);
    }
}
