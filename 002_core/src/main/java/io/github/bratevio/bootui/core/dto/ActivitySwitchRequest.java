package io.github.bratevio.bootui.core.dto;

/**
 * Activity persistence switch request for the Activity Monitor API.
 */
public record ActivitySwitchRequest(Boolean confirm) {}
