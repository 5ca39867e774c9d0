package io.github.bratevio.bootui.core.dto;

/** Current scan status and latest summary for GraalVM prerequisite analysis. */
public record GraalVmScanStatusDto(
        String analyzer,
        String status,
        String message,
        Long scannedAt,
        int checksRun,
        int classesAnalyzed,
        int findingsFound) {}
