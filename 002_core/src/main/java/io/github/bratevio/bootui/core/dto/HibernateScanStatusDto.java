package io.github.bratevio.bootui.core.dto;

/** Current scan status and latest summary for Hibernate analysis. */
public record HibernateScanStatusDto(
        String analyzer,
        String status,
        String message,
        Long scannedAt,
        int rulesEvaluated,
        int entitiesAnalyzed,
        int violationsFound) {}
