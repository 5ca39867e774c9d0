package io.github.bratevio.bootui.core.dto;

/**
 * Request body for an HTTP session action, carrying the caller's confirmation.
 */
public record HttpSessionActionRequest(Boolean confirm) {}
