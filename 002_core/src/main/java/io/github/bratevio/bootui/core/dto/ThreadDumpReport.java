package io.github.bratevio.bootui.core.dto;

import java.util.List;
import java.util.Map;

/** What one read of the JVM's threads found: its quality, threads per state and any deadlock. */
public record ThreadDumpReport(
        long capturedAt,
        String quality,
        Map<String, Integer> stateCounts,
        boolean deadlockDetected,
        List<Long> deadlockedThreadIds) {}
