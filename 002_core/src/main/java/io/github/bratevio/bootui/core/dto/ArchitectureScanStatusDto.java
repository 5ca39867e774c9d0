package io.github.bratevio.bootui.core.dto;

/** Current scan status and latest summary for architecture analysis. */
public record ArchitectureScanStatusDto(
        String analyzer,
        String status,
        String message,
        Long scannedAt,
        int rulesEvaluated,
        int classesAnalyzed,
        int violationsFound) {}
