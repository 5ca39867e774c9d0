package io.github.bratevio.bootui.core.dto;

/** Outcome of a store switch. */
public record ActivitySwitchResult(String status, String message, String tableName) {}
