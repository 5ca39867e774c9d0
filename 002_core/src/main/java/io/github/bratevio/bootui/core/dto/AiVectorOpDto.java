package io.github.bratevio.bootui.core.dto;

/**
 * An AI vector store operation summarized as operation, collection, timing and status.
 */
public record AiVectorOpDto(
        String spanId, String operation, String collectionName, long startEpochNanos, long durationNanos, String statusCode) {}
