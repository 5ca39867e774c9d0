/*
 * Liquibase report: a presence flag, a total count and per-database entries.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record LiquibaseReport(boolean liquibasePresent, int total, List<LiquibaseDatabaseDto> databases) {}
