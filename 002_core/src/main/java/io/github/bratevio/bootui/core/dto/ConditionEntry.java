/*
 * One condition evaluation as four strings: auto-configuration class, condition, message and
 * outcome.
 */
package io.github.bratevio.bootui.core.dto;

public record ConditionEntry(String autoConfigurationClass, String condition, String message, String outcome) {}
