package io.github.bratevio.bootui.core.dto;

/**
 * Request body for a Spring DevTools restart.
 *
 * @param confirm whether the caller explicitly confirms the restart
 */
public record DevToolsRestartRequest(Boolean confirm) {}
