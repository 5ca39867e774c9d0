package io.github.bratevio.bootui.core.dto;

/** Number of memory findings at one severity level. */
public record MemorySeverityCountDto(String severity, int count) {}
