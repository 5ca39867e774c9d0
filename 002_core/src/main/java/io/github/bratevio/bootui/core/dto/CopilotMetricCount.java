/*
 * A labelled count.
 */
package io.github.bratevio.bootui.core.dto;

public record CopilotMetricCount(String label, int count) {}
