package io.github.bratevio.bootui.core.dto;

/**
 * One tag of a meter sample: its key and value.
 */
public record MetricTagDto(String key, String value) {}
