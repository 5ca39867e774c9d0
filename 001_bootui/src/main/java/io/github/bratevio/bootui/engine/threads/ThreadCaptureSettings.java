/*
 * Holds the limits for thread captures and repeated observations, and the compact constructor
 * rejects any value outside fixed ranges. Beyond the per-field ranges, the constructor ties fields
 * together: the spaced observations plus one capture deadline must fit a 30,000 ms window, and the
 * samples' byte budget plus SESSION_BYTES must fit the retained limit. maxObservationSamples
 * derives the largest sample count those rules permit for the current values.
 */
package io.github.bratevio.bootui.engine.threads;

/// Thread capture limits, validated on construction. `SESSION_BYTES` is reserved on top of the
/// capture bytes within the retained limit.
public record ThreadCaptureSettings(
        int maxThreads,
        int maxStackDepth,
        int maxOwnedLocks,
        long captureDeadlineMillis,
        boolean includeSynchronizers,
        int maxCaptures,
        long maxRetainedBytes,
        long maxCaptureBytes,
        long ttlMillis,
        int observationSamples,
        long observationIntervalMillis) {

    public static final long SESSION_BYTES = 512L * 1024L;

    public ThreadCaptureSettings {
        // The time check counts the deadline once, after samples spaced interval × (samples − 1)
        // apart. For the defaults that is 5,000 × 2 + 2,000 = 12,000 ms, within 30,000.
        if (maxThreads < 1
                || maxThreads > 10_000
                || maxStackDepth < 1
                || maxStackDepth > 256
                || maxOwnedLocks < 1
                || maxOwnedLocks > 1_024
                || captureDeadlineMillis < 1
                || captureDeadlineMillis > 30_000
                || maxCaptures < 1
                || maxCaptures > 20
                || maxCaptureBytes < 4_096
                || maxCaptureBytes > 16L * 1024 * 1024
                || maxRetainedBytes < maxCaptureBytes + SESSION_BYTES
                || maxRetainedBytes > 64L * 1024 * 1024
                || ttlMillis < 30_000
                || ttlMillis > 600_000
                || observationSamples < 2
                || observationSamples > 5
                || observationSamples > maxCaptures
                || observationIntervalMillis < 1_000
                || observationIntervalMillis > 30_000
                || observationIntervalMillis * (observationSamples - 1) + captureDeadlineMillis > 30_000
                || observationSamples * maxCaptureBytes + SESSION_BYTES > maxRetainedBytes) {
            throw new IllegalArgumentException("Invalid BootUI thread capture limits or observation reservation.");
        }
    }

    public static ThreadCaptureSettings defaults() {
        // Three 4 MiB observation samples plus the session reservation fit within the 16 MiB retained limit.
        return new ThreadCaptureSettings(
                2_048, 128, 256, 2_000, false, 6, 16L * 1024 * 1024, 4L * 1024 * 1024, 300_000, 3, 5_000);
    }

    public int maxObservationSamples() {
        // For the defaults, byBytes is (16 MiB − 512 KiB) / 4 MiB = 3 by integer division. byTime
        // assumes the 1,000 ms minimum interval, giving 1 + 28,000 / 1,000 = 29. The result is
        // min(5, 6, 3, 29) = 3.
        long byBytes = (maxRetainedBytes - SESSION_BYTES) / maxCaptureBytes;
        long byTime = 1 + (30_000 - captureDeadlineMillis) / 1_000;
        return (int) Math.min(Math.min(5, maxCaptures), Math.min(byBytes, byTime));
    }
}
