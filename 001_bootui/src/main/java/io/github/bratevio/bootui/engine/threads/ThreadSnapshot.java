package io.github.bratevio.bootui.engine.threads;

import io.github.bratevio.bootui.core.dto.CapturedThreadDto;
import io.github.bratevio.bootui.core.dto.ThreadDto;
import io.github.bratevio.bootui.core.dto.ThreadDumpReport;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One read of the JVM's threads: the report, a row per thread, BootUI's own threads, the lock each
 * waiting thread waits on, and per-thread CPU readings.
 */
record ThreadSnapshot(
        ThreadDumpReport report,
        List<Row> threads,
        Set<Long> bootUiThreadIds,
        Map<Long, String> waitingLocks,
        Map<Long, CpuReading> cpu,
        long completedAt,
        long durationNanos,
        long retainedBytes) {

    /** One thread with what the reader derived from it. */
    record Row(
            ThreadDto thread,
            String family,
            String activity,
            boolean stackTruncated,
            boolean ownershipComplete,
            List<String> ownedLocks) {}

    /** CPU time in nanoseconds (negative when unavailable), read at a monotonic time. */
    record CpuReading(long cpuNanos, long readAtNanos) {}

    /** Whether the row's stack can be compared: hidden and absent frames cannot. */
    static boolean hasComparableStack(CapturedThreadDto row) {
        return !row.thread().stackTrace().isEmpty();
    }
}
