package io.github.bratevio.bootui.core.dto;

/**
 * Configuration override payload: a property name, its new value, and whether to persist it.
 */
public record ConfigOverrideRequest(String name, String value, Boolean persist) {}
