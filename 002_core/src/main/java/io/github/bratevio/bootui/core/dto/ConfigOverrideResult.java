/*
 * Result of a configuration override, pairing the new value with the previous one and a persisted
 * flag.
 */
package io.github.bratevio.bootui.core.dto;

public record ConfigOverrideResult(
        String name, String value, String previousValue, boolean persisted, String message) {}
