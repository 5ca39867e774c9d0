/*
 * Hikari report: a presence flag, a total count and per-pool entries.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record HikariPoolsReport(boolean hikariPresent, int total, List<HikariPoolDto> pools) {}
