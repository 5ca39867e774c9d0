/*
 * One measurement: the statistic name and its double value.
 */
package io.github.bratevio.bootui.core.dto;

public record MetricMeasurementDto(String statistic, double value) {}
