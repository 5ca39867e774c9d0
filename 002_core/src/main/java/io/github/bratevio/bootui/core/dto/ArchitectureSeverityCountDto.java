package io.github.bratevio.bootui.core.dto;

/** Number of architecture findings at one severity level. */
public record ArchitectureSeverityCountDto(String severity, int count) {}
