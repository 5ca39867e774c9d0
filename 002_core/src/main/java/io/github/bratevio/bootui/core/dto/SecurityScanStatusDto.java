package io.github.bratevio.bootui.core.dto;

/** Current scan status and latest summary for the Security Advisor; scannedAt is null before the first scan. */
public record SecurityScanStatusDto(
        String analyzer,
        String status,
        String message,
        Long scannedAt,
        int rulesEvaluated,
        int filterChainsAnalyzed,
        int violationsFound) {}
