package io.github.bratevio.bootui.core.dto;

/** A diagnostic message emitted by the Database Advisor. */
public record DatabaseAdvisorDiagnosticDto(String source, String level, String message) {}
