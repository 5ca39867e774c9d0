package io.github.bratevio.bootui.core.dto;

/** Current scan status and latest summary for CRAC analysis. */
public record CracScanStatusDto(
        String analyzer,
        String status,
        String message,
        Long scannedAt,
        int checksRun,
        int classesAnalyzed,
        int findingsFound) {}
