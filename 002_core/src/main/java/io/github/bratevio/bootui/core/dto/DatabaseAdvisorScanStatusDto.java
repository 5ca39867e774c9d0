package io.github.bratevio.bootui.core.dto;

/** Current scan status and latest summary for Database Advisor analysis. */
public record DatabaseAdvisorScanStatusDto(
        String analyzer,
        String status,
        String message,
        Long scannedAt,
        int rulesEvaluated,
        int tablesAnalyzed,
        int violationsFound) {}
