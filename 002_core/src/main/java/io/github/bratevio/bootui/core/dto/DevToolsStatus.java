package io.github.bratevio.bootui.core.dto;

/**
 * Spring DevTools restart and LiveReload status, with the reason whenever a feature is unavailable.
 */
public record DevToolsStatus(
        boolean restartAvailable,
        String restartUnavailableReason,
        boolean restartPending,
        boolean liveReloadAvailable,
        Integer liveReloadPort,
        int liveReloadConnections,
        String liveReloadUnavailableReason) {}
