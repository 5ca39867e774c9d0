package io.github.bratevio.bootui.core.dto;

/** Number of GraalVM prerequisite findings at one severity level. */
public record GraalVmSeverityCountDto(String severity, int count) {}
