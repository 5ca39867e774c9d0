package io.github.bratevio.bootui.spi;

import java.util.List;

/**
 * Supplies the named data sources the Database Advisor runs its JDBC probes against. Kept separate
 * from {@link ConnectionPoolProvider}, which only reports pool accounting.
 */
public interface DatabaseAdvisorDataSourceProvider {
	List<NamedDataSource> dataSources();

	default DatabaseAdvisorDataSourceDiscovery discover() {
		// Default discovery wraps dataSources() with an empty second list; override it to report
		// more.
		return new DatabaseAdvisorDataSourceDiscovery(dataSources(), List.of());
	}
}
