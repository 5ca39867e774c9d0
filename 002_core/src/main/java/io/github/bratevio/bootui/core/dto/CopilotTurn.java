/*
 * One turn: its index, nullable start time and duration in milliseconds, a summary, the event
 * count and nullable token totals.
 */
package io.github.bratevio.bootui.core.dto;

public record CopilotTurn(
        int index,
        Long startedAtEpochMillis,
        Long durationMillis,
        String summary,
        int eventCount,
        Long inputTokens,
        Long outputTokens) {}
