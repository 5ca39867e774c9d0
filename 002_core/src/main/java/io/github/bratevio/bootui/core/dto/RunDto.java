package io.github.bratevio.bootui.core.dto;

/** One run of the engine: its id and when it started. */
public record RunDto(String id, long startedAtEpochMillis) {}
