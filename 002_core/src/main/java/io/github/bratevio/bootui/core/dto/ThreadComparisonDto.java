package io.github.bratevio.bootui.core.dto;

/**
 * One thread across consecutive samples of an observation: how often its latest stack recurred, its
 * state changes and its CPU use between the first and last sample.
 */
public record ThreadComparisonDto(
        String observationId,
        long threadId,
        String threadName,
        int observations,
        int sameLatestStack,
        int longestStreak,
        int stateChanges,
        long firstObservedAt,
        long lastObservedAt,
        Long cpuDeltaNanos,
        Long wallDeltaNanos,
        Double cpuPercent,
        String cpuUnavailableReason,
        String notice) {}
