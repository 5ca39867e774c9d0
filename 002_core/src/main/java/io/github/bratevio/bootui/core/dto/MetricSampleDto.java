/*
 * One sample: its tags and the measurements recorded for them.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record MetricSampleDto(List<MetricTagDto> tags, List<MetricMeasurementDto> measurements) {}
