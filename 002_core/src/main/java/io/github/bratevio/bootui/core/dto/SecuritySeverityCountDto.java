package io.github.bratevio.bootui.core.dto;

/** Number of security findings at one severity level. */
public record SecuritySeverityCountDto(String severity, int count) {}
