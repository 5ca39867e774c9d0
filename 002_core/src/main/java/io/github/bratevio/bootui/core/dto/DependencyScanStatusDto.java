package io.github.bratevio.bootui.core.dto;

/** Current scan status and latest summary for dependency vulnerability analysis. */
public record DependencyScanStatusDto(
        String scanner,
        String status,
        String message,
        Long scannedAt,
        int packagesScanned,
        int vulnerabilitiesFound) {}
