/*
 * One cache's manager, name, native type, nullable size and metrics.
 */
package io.github.bratevio.bootui.core.dto;

public record CacheDto(String managerName, String name, String nativeType, Long size, CacheMetricsDto metrics) {}
