package io.github.bratevio.bootui.core.dto;

/**
 * Returned when a mutating action is rejected because another mutating action is already in progress. It
 * carries the rejected operation and the one that is currently running.
 */
public record ActionBusyResult(
        String error, String operation, String activeOperation, String message) {}
