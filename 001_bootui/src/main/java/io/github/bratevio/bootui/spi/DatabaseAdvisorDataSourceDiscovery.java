package io.github.bratevio.bootui.spi;

import java.util.List;

import io.github.bratevio.bootui.core.dto.DatabaseAdvisorDiagnosticDto;

/**
 * The data sources found for the Database Advisor, with the diagnostics raised while finding them.
 */
public record DatabaseAdvisorDataSourceDiscovery(List<NamedDataSource> dataSources,
		List<DatabaseAdvisorDiagnosticDto> diagnostics) {
}
