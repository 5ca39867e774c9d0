/*
 * Flyway report: a presence flag, a total count and per-database entries.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record FlywayReport(boolean flywayPresent, int total, List<FlywayDatabaseDto> databases) {}
