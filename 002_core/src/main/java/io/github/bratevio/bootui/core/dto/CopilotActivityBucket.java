/*
 * One activity time bucket with nullable epoch-millisecond bounds, event and error counts, and
 * nullable token totals.
 */
package io.github.bratevio.bootui.core.dto;

public record CopilotActivityBucket(
        Long startEpochMillis, Long endEpochMillis, int eventCount, int errorCount, Long inputTokens, Long outputTokens) {}
