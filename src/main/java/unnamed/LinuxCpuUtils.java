package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU use of the whole machine from the "cpu" line of /proc/stat (its first eight counters; guest
 * time is already within user time).
 */
final class LinuxCpuUtils {
    private LinuxCpuUtils() {
    }

    /**
     * The aggregate "cpu" line of /proc/stat, or null when it can't be read.
     */
    static String readCpuStat() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String line = reader.readLine();
            return line != null && line.startsWith("cpu ") ? line : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Busy share in percent of the time between two readCpuStat lines (idle and iowait count as
     * not busy), or -1 when either is missing or no time passed.
     */
    static float computeCpuUsage(String previous, String current) {
        long[] a = parse(previous);
        long[] b = parse(current);
        if (a == null || b == null) {
            return -1.0f;
        }
        long total = 0;
        long idle = 0;
        for (int i = 0; i < Math.min(8, Math.min(a.length, b.length)); i++) {
            long delta = b[i] - a[i];
            total += delta;
            if (i == 3 || i == 4) {
                idle += delta;
            }
        }
        return total > 0 ? 100.0f * (total - idle) / total : -1.0f;
    }

    private static long[] parse(String line) {
        if (line == null) {
            return null;
        }
        String[] fields = line.trim().split("\\s+");
        if (fields.length < 5) {
            return null;
        }
        long[] values = new long[fields.length - 1];
        try {
            for (int i = 1; i < fields.length; i++) {
                values[i - 1] = Long.parseLong(fields[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }
}
