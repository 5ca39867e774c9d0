package io.github.bratevio.bootui.core.dto;

/**
 * Outcome of a Liquibase update: status and message.
 */
public record LiquibaseActionResult(String status, String message) {}
