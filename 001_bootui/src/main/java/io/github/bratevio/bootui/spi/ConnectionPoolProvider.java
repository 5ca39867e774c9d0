package io.github.bratevio.bootui.spi;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Connection-pool visibility.
 */
public interface ConnectionPoolProvider {
	List<ConnectionPoolInfo> pools();

	/**
	 * Info for the pool backing {@code dataSource}, or empty when this adapter can't recognise the
	 * DataSource type.
	 */
	default Optional<ConnectionPoolInfo> poolFor(DataSource dataSource) {
		// Adapters that cannot map a DataSource to a pool keep this default, so callers must
		// handle empty.
		return Optional.empty();
	}

	/**
	 * Per-DataSource JDBC driver properties, keyed by DataSource name. Empty by default.
	 */
	default Map<String, Map<String, String>> driverProperties() {
		// Outer keys are DataSource names; inner maps hold driver property names and values.
		return Map.of();
	}
}
