/*
 * Per-region cache counters: hits, misses and puts.
 */
package io.github.bratevio.bootui.core.dto;

public record HibernateCacheRegionStatisticsDto(String regionName, long hitCount, long missCount, long putCount) {}
