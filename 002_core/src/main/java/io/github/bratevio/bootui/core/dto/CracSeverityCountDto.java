package io.github.bratevio.bootui.core.dto;

/** Number of CRAC findings at one severity level. */
public record CracSeverityCountDto(String severity, int count) {}
