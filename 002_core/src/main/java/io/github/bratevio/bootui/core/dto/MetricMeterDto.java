package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * A meter catalog entry: name, description, base unit, type, and available tags.
 */
public record MetricMeterDto(
        String name, String description, String baseUnit, String type, List<MetricAvailableTagDto> availableTags) {}
