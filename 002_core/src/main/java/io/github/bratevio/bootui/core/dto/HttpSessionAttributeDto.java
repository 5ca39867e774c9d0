package io.github.bratevio.bootui.core.dto;

/**
 * An HTTP session attribute with its type, display value, and masking and truncation flags.
 */
public record HttpSessionAttributeDto(
        String name, String type, String value, boolean masked, boolean truncated) {}
