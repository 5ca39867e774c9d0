package io.github.bratevio.bootui.core.dto;

/** Number of Database Advisor violations at one severity level. */
public record DatabaseAdvisorSeverityCountDto(String severity, int count) {}
