package io.github.bratevio.bootui.core.dto;

/** Current scan status and latest summary for JVM memory analysis. */
public record MemoryScanStatusDto(
        String analyzer,
        String status,
        String message,
        Long scannedAt,
        int rulesEvaluated,
        int violationsFound) {}
