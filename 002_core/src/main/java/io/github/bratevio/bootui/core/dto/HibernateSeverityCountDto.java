package io.github.bratevio.bootui.core.dto;

/** Number of Hibernate violations at one severity level. */
public record HibernateSeverityCountDto(String severity, int count) {}
