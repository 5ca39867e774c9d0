package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * A bucketed time series of AI token usage.
 *
 * @param minutes the trailing window, in minutes, that this series covers
 * @param buckets the per-minute buckets
 */
public record AiTokenSeriesDto(int minutes, List<AiTokenBucketDto> buckets) {}
