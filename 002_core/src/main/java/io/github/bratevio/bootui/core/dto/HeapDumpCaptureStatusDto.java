package io.github.bratevio.bootui.core.dto;

/**
 * Status of a heap dump capture.
 */
public record HeapDumpCaptureStatusDto(String status, String message, Long capturedAtEpochMs) {}
