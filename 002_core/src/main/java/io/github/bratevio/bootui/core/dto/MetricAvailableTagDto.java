/*
 * A tag key and its values, flagged when the value list is truncated.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record MetricAvailableTagDto(String key, List<String> values, boolean truncated) {}
