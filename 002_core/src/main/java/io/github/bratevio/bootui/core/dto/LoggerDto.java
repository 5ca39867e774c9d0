/*
 * A logger's name with its configured and effective levels.
 */
package io.github.bratevio.bootui.core.dto;

public record LoggerDto(String name, String configuredLevel, String effectiveLevel) {}
