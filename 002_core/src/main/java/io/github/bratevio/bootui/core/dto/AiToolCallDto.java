package io.github.bratevio.bootui.core.dto;

/**
 * An AI tool call summarized as name, timing and status.
 */
public record AiToolCallDto(
        String spanId, String name, long startEpochNanos, long durationNanos, String statusCode) {}
