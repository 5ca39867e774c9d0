package io.github.bratevio.bootui.core.dto;

/**
 * One captured exception occurrence: when, on which thread, during which request, and under which trace it
 * was thrown.
 */
public record ExceptionOccurrenceDto(
        long timestamp,
        String thread,
        String requestMethod,
        String requestPath,
        String handler,
        String source,
        String traceId) {}
