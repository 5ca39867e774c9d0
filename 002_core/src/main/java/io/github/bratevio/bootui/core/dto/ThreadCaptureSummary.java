package io.github.bratevio.bootui.core.dto;

import java.util.List;
import java.util.Map;

/** One retained thread capture: its run, times, size, quality, threads per state and any deadlock. */
public record ThreadCaptureSummary(
        String id,
        RunDto run,
        long capturedAt,
        long completedAt,
        long expiresAt,
        long durationMillis,
        long retainedBytes,
        String quality,
        Map<String, Integer> stateCounts,
        boolean deadlockDetected,
        List<Long> deadlockedThreadIds) {}
