package io.github.bratevio.bootui.core.dto;

/** Number of dependency findings at one severity level. */
public record DependencySeverityCountDto(String severity, int count) {}
