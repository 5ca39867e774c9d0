/*
 * A metric as label, string value, detail and tone.
 */
package io.github.bratevio.bootui.core.dto;

public record GitHubMetricDto(String label, String value, String detail, String tone) {}
