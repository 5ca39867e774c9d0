package io.github.bratevio.bootui.core.dto;

/**
 * A recent log row: timestamp, level, logger, message, and thread.
 */
public record LogLineDto(
        long timestamp, String level, String logger, String message, String thread) {}
