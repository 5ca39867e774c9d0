package io.github.bratevio.bootui.core.dto;

/**
 * A suggested configuration property with its type, description and default value.
 */
public record ConfigPropertySuggestionDto(
        String name, String type, String description, Object defaultValue) {}
