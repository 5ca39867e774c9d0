package io.github.bratevio.bootui.core.dto;

/**
 * Outcome of a Flyway action: status and message.
 */
public record FlywayActionResult(String status, String message) {}
