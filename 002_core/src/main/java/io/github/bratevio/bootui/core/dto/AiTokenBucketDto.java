package io.github.bratevio.bootui.core.dto;

/**
 * Summed token usage for one time bucket of an {@link AiTokenSeriesDto}.
 *
 * @param epochMinute the bucket start, as epoch minutes
 * @param inputTokens input (prompt) tokens consumed in this bucket
 * @param outputTokens output (completion) tokens generated in this bucket
 * @param callCount the number of model calls in this bucket
 */
public record AiTokenBucketDto(long epochMinute, long inputTokens, long outputTokens, int callCount) {}
