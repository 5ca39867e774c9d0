package io.github.bratevio.bootui.core.dto;

/**
 * Point-in-time JVM memory summary: heap usage, thread counts, deadlock presence, loaded classes, and
 * whether a class histogram is available.
 */
public record MemorySummaryDto(
        long heapUsedBytes,
        long heapMaxBytes,
        int heapUsedPercent,
        int liveThreads,
        int peakThreads,
        boolean deadlockDetected,
        int loadedClasses,
        boolean histogramAvailable) {}
