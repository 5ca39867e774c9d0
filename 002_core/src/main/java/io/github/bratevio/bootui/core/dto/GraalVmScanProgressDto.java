package io.github.bratevio.bootui.core.dto;

/**
 * Progress of a GraalVM native-image readiness scan. {@code phase} is a short token while
 * {@code message} is display text.
 */
public record GraalVmScanProgressDto(
        boolean running,
        String phase,
        String message,
        int dependenciesScanned,
        int dependenciesTotal) {}
